/*
 * Tests ContinuousPdfView against a twelve-page asset opened with PdfPageRenderer. It checks where
 * ad slots fall in the content height, that a second document clears the first one's ads, and how
 * pinch and double tap change zoom. The view is sized to 400 x 800 px, so each page is 600 px
 * tall, and zoom is measured as the ratio of content length after and before a gesture. Touches
 * are built by hand and sent to the view's first child, and the main looper is then advanced so
 * gesture animations finish.
 */
package com.melvotia.Iraqclass6pdf;

import static com.melvotia.Iraqclass6pdf.TestSupport.findAll;
import static com.melvotia.Iraqclass6pdf.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the reading view rests on: ad slots between pages, zoom limits and double tap. */
@RunWith(RobolectricTestRunner.class)
public class ContinuousPdfViewTest {
    private static final int WIDTH = 400;
    private static final int PAGE = 600; // the 400 x 600 pt pages at 400 px wide

    private PdfPageRenderer renderer;
    private ContinuousPdfView view;
    /**
     * Pixel height of one ad slot, 360 dp times the display density, rounded; every expected
     * length adds whole multiples of it.
     */
    private int slot;

    @Before
    public void openTwelvePageBook() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        renderer = new PdfPageRenderer(activity);
        AtomicInteger pages = new AtomicInteger();
        renderer.openAsync("files/العلوم.pdf", new PdfPageRenderer.OpenCallback() {
            @Override
            public void onOpened(int pageCount) {
                pages.set(pageCount);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        // The asset opens asynchronously, so the wait ends when onOpened reports 12 pages; onError
        // fails the test at once.
        settle(() -> pages.get() == 12);
        view = new ContinuousPdfView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, WIDTH, 800);
        slot = Math.round(360 * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Moving to a 0-based page index and reading the offset gives that page's top in content
     * pixels. Index 1 starts at 600 because no slot precedes it.
     */
    private float topOfPage(int page) {
        view.setPage(page);
        return view.getCurrentOffset();
    }

    @Test
    public void adSlotsFollowTheFirstPageThenEveryInterval() {
        // First after page number 2, then every 3 pages: after pages 2, 5, 8 and 11.
        view.setDocument(renderer, 12, null, false, 3, 2);
        // Four slots give 12 x 600 plus four slot heights. Index 2, the third page, sits below two
        // pages and the slot after page number 2; index 5 sits below five pages and two slots.
        assertEquals(12f * PAGE + 4 * slot, view.getContentLength(), 0f);
        assertEquals(1f * PAGE, topOfPage(1), 0f);
        assertEquals(2f * PAGE + slot, topOfPage(2), 0f);
        assertEquals(5f * PAGE + 2 * slot, topOfPage(5), 0f);

        // No slot after the last page, and none in a book no longer than the first page.
        view.setDocument(renderer, 12, null, false, 6, 11);
        // Interval 6 from page 11 gives one slot, after page 11, since page 17 is past the end.
        // From page 12 the first slot would follow the last page, so there is none.
        assertEquals(12f * PAGE + slot, view.getContentLength(), 0f);
        view.setDocument(renderer, 12, null, false, 6, 12);
        assertEquals(12f * PAGE, view.getContentLength(), 0f);
        // Out-of-range counts are raised to 1: a slot after every page but the last.
        view.setDocument(renderer, 12, null, false, 0, 0);
        // With interval and first page both 1, slots follow pages 1 to 11, eleven in all.
        assertEquals(12f * PAGE + 11 * slot, view.getContentLength(), 0f);
    }

    @Test
    public void aSecondDocumentWithFewerSlotsDropsTheFirstDocumentsAds() throws ReflectiveOperationException {
        TestSupport.freshProcess();
        TestSupport.pastGrace();
        AdsManager ads = new AdsManager(view.getContext());
        // Ad views are added by a posted step, which runs once the view is in a window.
        ((Activity) view.getContext()).setContentView(view);
        // Four slots; at the end of the book the last one, slot 3, is on screen with its ad.
        view.setDocument(renderer, 12, ads, true, 3, 2);
        // Scrolling by the full content length moves to the bottom, where the last slot is in view
        // and its ad gets added.
        view.scrollToOffset(view.getContentLength());
        settle(() -> !findAll(view, NativeAdView.class).isEmpty());
        // Two slots, and the view back at the top: no ad of the first document stays.
        view.setDocument(renderer, 12, ads, true, 6, 5);
        // Interval 6 from page 5 leaves slots only after pages 5 and 11, so the old slot 3 no
        // longer exists.
        assertTrue(findAll(view, NativeAdView.class).isEmpty());
    }

    /**
     * Builds a finger event with one pointer per point, with pointer ids following the array
     * index. The trailing obtain arguments set meta and button state to 0, x and y precision to 1,
     * and device, edge flags, source and flags to 0.
     */
    private static MotionEvent event(long downTime, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, time, action, points.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers straddle x 200 at y 400, and the second goes down as pointer index 1 in the
     * action bits. Twenty moves 5 ms apart widen or narrow the span linearly, so the zoom asked
     * for is endSpan / startSpan.
     */
    private void pinch(float startSpan, float endSpan) {
        View canvas = view.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        float c = WIDTH / 2f;
        canvas.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, new float[]{c - startSpan / 2, 400}));
        canvas.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{c - startSpan / 2, 400}, new float[]{c + startSpan / 2, 400}));
        for (int step = 1; step <= 20; step++) {
            float span = startSpan + (endSpan - startSpan) * step / 20;
            canvas.dispatchTouchEvent(event(t, t + 10 + 5 * step, MotionEvent.ACTION_MOVE,
                    new float[]{c - span / 2, 400}, new float[]{c + span / 2, 400}));
        }
        canvas.dispatchTouchEvent(event(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{c - endSpan / 2, 400}, new float[]{c + endSpan / 2, 400}));
        canvas.dispatchTouchEvent(event(t, t + 210, MotionEvent.ACTION_UP, new float[]{c - endSpan / 2, 400}));
        // Half a second of looper time lets any animation after the lift finish before lengths are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void pinchZoomStaysBetweenOneAndFive() {
        view.setDocument(renderer, 12, null, false, 6, 12);
        float docHeight = view.getContentLength();
        pinch(300, 360);
        float zoom = view.getContentLength() / docHeight;
        // 360 / 300 asks for 1.2x, so the ratio must grow but stay at or under 1.2.
        assertTrue(zoom > 1f && zoom <= 1.2f);
        pinch(300, 3000);
        // 3000 / 300 asks for 10x on top of 1x, and the zoom stops at 5.
        assertEquals(5f, view.getContentLength() / docHeight, 0.001f);
        pinch(3000, 300);
        // 300 / 3000 asks for 0.5x of 5x, and the zoom stops at 1.
        assertEquals(1f, view.getContentLength() / docHeight, 0.001f);
    }

    /**
     * Two 50 ms taps at (200, 200) whose downs are 150 ms apart, close enough to count as a double
     * tap.
     */
    private void doubleTap() {
        View canvas = view.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        canvas.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, new float[]{200, 200}));
        canvas.dispatchTouchEvent(event(t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        canvas.dispatchTouchEvent(event(t + 150, t + 200, MotionEvent.ACTION_UP, new float[]{200, 200}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void doubleTapZoomsInAroundTheTapAndBackOut() {
        view.setDocument(renderer, 12, null, false, 6, 12);
        float docHeight = view.getContentLength();
        doubleTap();
        assertEquals(2.5f, view.getContentLength() / docHeight, 0.001f);
        // The point tapped (200, 200) stays under the finger: 200 - 200 * 2.5 = -300.
        assertEquals(300f, view.getCurrentOffset(), 1f);
        doubleTap();
        assertEquals(1f, view.getContentLength() / docHeight, 0.001f);
    }
}
