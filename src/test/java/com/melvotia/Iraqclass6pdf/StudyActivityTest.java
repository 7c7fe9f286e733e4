/*
 * Drives the reading screen end to end under Robolectric. Each test opens a book through the main
 * screen's button and waits on the main looper until its PDF has loaded. It then checks the page
 * layout and drawing, the page indicator, fast-scroll dragging, where a reopened book lands, the
 * solutions overlay with its search, and the ad placements. TestSupport supplies the opening, the
 * polling wait and the preferences file, and freshProcess runs first so the ads begin
 * uninitialised. The ad classes answer every load with an ad on a later main-looper pass, so the
 * ad assertions can wait for them with settle.
 */
package com.melvotia.Iraqclass6pdf;

import static com.melvotia.Iraqclass6pdf.TestSupport.findAll;
import static com.melvotia.Iraqclass6pdf.TestSupport.openBook;
import static com.melvotia.Iraqclass6pdf.TestSupport.pastGrace;
import static com.melvotia.Iraqclass6pdf.TestSupport.prefs;
import static com.melvotia.Iraqclass6pdf.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {

    /**
     * Runs before every test, so static ad state left by the previous test cannot let the ads skip
     * initialisation in this one.
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        TestSupport.freshProcess();
    }

    /**
     * Opens the named book and waits until the loading view is GONE. The damaged-book test relies
     * on that view also turning GONE after a failed open.
     */
    private static StudyActivity openAndLoad(String title) {
        StudyActivity activity = openBook(title).get();
        settle(() -> activity.findViewById(R.id.pdfLoading).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Lays the view out now. The book may open before the window's first layout, so the handle
     * can turn visible inside that layout pass; Robolectric then leaves it unmeasured, so the
     * view and its parents are marked for layout and the window is laid out again.
     */
    private static void layOut(View view) {
        // Climbs until the first parent that is not a View, which is the window's root holder, so
        // every ancestor re-measures instead of reusing its cached size.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            v.forceLayout();
        }
        View root = view.getRootView();
        // Measures with the root's current size as EXACTLY, so the window keeps its dimensions and
        // only the marked views take new sizes.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        // Lays out again at the root's present bounds, which places the newly measured views.
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    /**
     * Advances the main looper's clock by 50 ms and runs what falls due. That is enough for work
     * the UI posts after a click or a text change.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readingABookDrawsItsPagesAndShowsThePageWhileScrolling() {
        StudyActivity activity = openAndLoad("العلوم");
        ContinuousPdfView pdf = activity.findViewById(R.id.pdfView);
        // Pages are scaled to the view's width with a 400 by 600 aspect, so a 400 px wide view
        // gives 600 px pages.
        int pageHeight = pdf.getWidth() * 600 / 400;
        // Twelve pages at the view's width with their 2:3 aspect, and the ad slots after pages 5 and 11.
        int slot = Math.round(360 * activity.getResources().getDisplayMetrics().density);
        assertEquals(12f * pageHeight + 2 * slot, pdf.getContentLength(), 0f);

        // The first page comes back drawn from the PDF: its blue title bar on white paper.
        Bitmap screen = Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888);
        // The title bar lies 95 units down a page 400 units wide, so this scales that depth to the
        // view's width. Twice that depth must be plain white.
        int barY = 95 * pdf.getWidth() / 400;
        // Rendering finishes asynchronously, so the page is redrawn until the sampled pixel is
        // strongly blue with little red, which means the page bitmap has arrived.
        settle(() -> {
            pdf.draw(new Canvas(screen));
            int pixel = screen.getPixel(pdf.getWidth() / 2, barY);
            return Color.blue(pixel) > 150 && Color.red(pixel) < 80;
        });
        assertEquals(Color.WHITE, screen.getPixel(pdf.getWidth() / 2, 2 * barY));

        // Offset 2 × pageHeight is the top of the third page, which the indicator shows 1-based as
        // 3 of 12.
        pdf.scrollToOffset(2f * pageHeight);
        TextView indicator = activity.findViewById(R.id.pageIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("3 / 12", indicator.getText().toString());
    }

    @Test
    public void aDamagedBookShowsTheErrorToast() {
        openAndLoad("تالف");
        // By the time openAndLoad returns, the failure toast has been shown, and its text is
        // compared exactly.
        assertEquals("خطأ في فتح الملف", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fastScrollDragMapsTheThumbToTheDocument() {
        StudyActivity activity = openAndLoad("العلوم");
        ContinuousPdfView pdf = activity.findViewById(R.id.pdfView);
        View handle = activity.findViewById(R.id.scrollHandle);
        View thumb = activity.findViewById(R.id.scrollThumb);
        // Scrolling shows the handle; once it is laid out, the next scroll sizes its thumb.
        pdf.scrollToOffset(0);
        layOut(handle);
        // Scrolled again after layout because the first scroll ran before the handle had a height
        // to size the thumb from.
        pdf.scrollToOffset(0);
        layOut(thumb);
        assertEquals(View.VISIBLE, handle.getVisibility());

        // The thumb's top travels from 0 to maxTop, and the drag maps that travel linearly onto
        // offsets from 0 to scrollable.
        int maxTop = handle.getHeight() - thumb.getHeight();
        assertTrue(maxTop > 0);
        float scrollable = pdf.getContentLength() - pdf.getViewportSize();
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A move of maxTop / 2 below the down point must land at half the scrollable length,
        // within 1 px. For example, maxTop 400 and scrollable 7000 give offset 3500.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + maxTop / 2f, 0));
        assertEquals(scrollable / 2f, pdf.getCurrentOffset(), 1f);
        // Dragging three times past the travel must clamp at the document's end rather than
        // overscroll.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + 3 * maxTop, 0));
        assertEquals(scrollable, pdf.getCurrentOffset(), 1f);
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + 3 * maxTop, 0));
    }

    @Test
    public void aBookReopensAtTheLastPageReadClampedToItsEnd() {
        ActivityController<StudyActivity> first = openBook("العلوم");
        settle(() -> first.get().findViewById(R.id.pdfLoading).getVisibility() == View.GONE);
        ContinuousPdfView pdf = first.get().findViewById(R.id.pdfView);
        // Scrolls to the top of the fifth page, whose 0-based index is 4.
        pdf.scrollToOffset(4f * pdf.getWidth() * 600 / 400);
        // Takes the activity through pause, stop and destroy as a real exit would, so it can save
        // its position before the book is reopened.
        first.pause().stop().destroy();

        StudyActivity again = openAndLoad("العلوم");
        ContinuousPdfView reopened = again.findViewById(R.id.pdfView);
        settle(() -> reopened.getCurrentPage() == 4);

        // A saved page of 40 lies beyond the twelve pages, so the reopened book must clamp to the
        // last index, 11. The bookmark is keyed by the book's file name with .pdf.
        new BookmarkManager(RuntimeEnvironment.getApplication()).saveBookmark("العلوم.pdf", 40);
        StudyActivity clamped = openAndLoad("العلوم");
        ContinuousPdfView last = clamped.findViewById(R.id.pdfView);
        settle(() -> last.getCurrentPage() == 11);
    }

    /**
     * Opens the solutions overlay with its button and checks that the button flipped to the close
     * label. It returns the list even when no adapter was set, so a test can check a malformed
     * sheet.
     */
    private static RecyclerView openSolutions(StudyActivity activity) {
        Button button = activity.findViewById(R.id.solutionButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        frame();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.jsonOverlay).getVisibility());
        assertEquals("إغلاق", button.getText().toString());
        return activity.findViewById(R.id.qaRecyclerView);
    }

    @Test
    public void solutionsListExpandSearchAndToggle() {
        StudyActivity activity = openAndLoad("الرياضيات");
        RecyclerView list = openSolutions(activity);
        // The mathematics sheet holds three questions.
        assertEquals(3, list.getAdapter().getItemCount());

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.explanationLayout).getVisibility());
        row.performClick();
        frame();
        // The holder is looked up again after the click, since the expanded row may have been
        // rebound to another view.
        View expanded = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.explanationLayout).getVisibility());
        assertEquals(View.GONE, expanded.findViewById(R.id.expandHint).getVisibility());

        ((EditText) activity.findViewById(R.id.searchBox)).setText("45");
        frame();
        assertEquals(1, list.getAdapter().getItemCount());
        CharSequence question = ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.questionText)).getText();
        // Exactly one background span must mark the match, starting where 45 first occurs in the
        // question.
        BackgroundColorSpan[] marks = ((Spanned) question).getSpans(0, question.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(question.toString().indexOf("45"), ((Spanned) question).getSpanStart(marks[0]));

        Button button = activity.findViewById(R.id.solutionButton);
        // A second click closes the overlay and restores the opening label at once, without a
        // frame.
        button.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.jsonOverlay).getVisibility());
        assertEquals("الحلول", button.getText().toString());
    }

    @Test
    public void solutionsWrappedInAnObjectAndMalformedSheets() {
        // The science sheet keeps its questions inside an object rather than a bare array, and it
        // still yields two rows.
        RecyclerView wrapped = openSolutions(openAndLoad("العلوم"));
        assertEquals(2, wrapped.getAdapter().getItemCount());

        // A sheet that cannot be parsed still opens the overlay, but the list gets no adapter at
        // all rather than an empty one.
        RecyclerView malformed = openSolutions(openAndLoad("تالف"));
        assertNull(malformed.getAdapter());
    }

    @Test
    public void readingScreenAdsAndTheInterstitialCap() {
        // Ads stay off during the first-use grace, so the saved state marks the grace over before
        // the book opens.
        pastGrace();
        StudyActivity activity = openAndLoad("العلوم");
        AdView banner = findAll(activity.findViewById(R.id.AdContainer), AdView.class).get(0);
        settle(() -> banner.getChildCount() > 0);
        // The first book opened after the grace shows an interstitial, which stores the time it
        // was shown in the preferences.
        settle(() -> prefs().getLong("last_interstitial_shown", 0) > 0);
        long shown = prefs().getLong("last_interstitial_shown", 0);

        // Native ads fill the slot after page 5 and the top of the solutions.
        ContinuousPdfView pdf = activity.findViewById(R.id.pdfView);
        // Scrolling to the top of the fifth page brings the ad slot after page 5 into reach, so a
        // native ad view gets bound there.
        pdf.scrollToOffset(4f * pdf.getWidth() * 600 / 400);
        settle(() -> !findAll(pdf, NativeAdView.class).isEmpty());
        RecyclerView solutions = openSolutions(activity);
        // The science sheet's two rows plus a native ad at the top make three items. View type 1
        // at position 0 is the ad row.
        settle(() -> solutions.getAdapter().getItemCount() == 3);
        assertEquals(1, solutions.getAdapter().getItemViewType(0));

        // Another book within the Remote Config interval shows no interstitial; past it, one shows.
        openAndLoad("الرياضيات");
        // This book is opened right after the first, within the interval. A second of looper time
        // lets any posted load run, and the stored time must not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, prefs().getLong("last_interstitial_shown", 0));
        // Backdating the stored time by 91 s puts it past the interval, so the next book must show
        // an interstitial and store the current time.
        prefs().edit().putLong("last_interstitial_shown", System.currentTimeMillis() - 91_000).apply();
        openAndLoad("القراءة");
        // Only a new showing can store a time within the last 10 s.
        settle(() -> prefs().getLong("last_interstitial_shown", 0) > System.currentTimeMillis() - 10_000);
    }
}
