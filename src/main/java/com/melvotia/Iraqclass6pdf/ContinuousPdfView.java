/*
 * Shows a PDF as one vertical strip of pages fitted to the view width, with ad slots placed
 * between pages, and handles pan, fling, pinch and double-tap zoom over it. Layout is kept in
 * world pixels at zoom 1 (page heights, page tops, slot tops, document height), and a point's
 * screen position is its world position times zoom plus offsetX or offsetY. Almost every change to
 * zoom or offsets goes through clampOffsets and then onOffsetsChanged, which redraws, moves ads,
 * requests page renders and notifies listeners. Full pages come from the renderer at contentWidth;
 * once a gesture settles at REGION_MIN_ZOOM or above, sharper crops of the visible region are
 * requested and drawn over them. Ads are loaded, attached and detached as child views according to
 * their distance from the viewport. setDocument needs a non-zero width, from now or a later
 * onSizeChanged, before any layout exists, and setPage calls made earlier are held until then.
 */
package com.melvotia.Iraqclass6pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The canvas child is added first and fills the frame, so ad views added later draw above it; they
 * are placed only by scale and translation, not by their layout position.
 */
public class ContinuousPdfView extends FrameLayout {
    /**
     * onScroll fires on every offset or zoom change; onIdle fires once 250 ms pass with no further
     * change, because each change reposts the idle callback.
     */
    public interface ScrollListener {
        void onScroll();
        void onIdle();
    }

    /**
     * Receives the last page whose top is at or above the viewport's top edge, only when it
     * differs from the one last reported; since setDocument resets currentPage to -1, the first
     * refresh after it always reports.
     */
    public interface PageChangeListener {
        void onPageChanged(int pageIndex);
    }

    private static final String TAG = "ZoomCat";

    /**
     * Pinch zoom is capped at this; the lower bound of 1 is applied in onScale.
     */
    private static final float MAX_ZOOM = 5f;
    /**
     * Fraction of the viewport added on each side of a crop region, so a crop spans 1.7 viewports
     * in each direction before it is limited to the page.
     */
    private static final float REGION_MARGIN = 0.35f;
    /**
     * Crops are requested only when zoom settles at or above this value.
     */
    private static final float REGION_MIN_ZOOM = 1.3f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    /**
     * Caps on region renders: the largest side of the output bitmap, and the largest width of the
     * full page the region is cut from.
     */
    private static final int MAX_CROP_DIM = 2400;
    private static final int MAX_FULL_RENDER_DIM = 3400;
    private static final int BG_COLOR = 0xFFE8E8E8;
    /**
     * Slot height in dp, converted to pixels in slotHeightFor; the ad view is centred vertically
     * inside the slot.
     */
    private static final float AD_SLOT_HEIGHT_DP = 360f;
    private static final String AD_PLACEHOLDER_TEXT = "إعلان";
    /**
     * Used until setDocument supplies values. The first slot follows page firstAdPage, counted
     * from 1, and another follows every pagesPerAd pages after it.
     */
    private static final int DEFAULT_PAGES_PER_AD = 6;
    private static final int DEFAULT_FIRST_AD_PAGE = 5;

    private final PdfCanvas canvas;
    private final OverScroller scroller;
    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;

    private PdfPageRenderer renderer;

    private int pageCount;
    /**
     * Width in pixels at which pages are laid out and rendered; it takes the view width at each
     * computeLayout and starts at 1.
     */
    private int contentWidth = 1;
    /**
     * World layout at zoom 1: each page's height and top, each slot's top, and the total height
     * including slots. A null pageTops means there is no layout yet, and most entry points return
     * early on it.
     */
    private int[] pageHeights;
    private int[] pageTops;
    private int[] slotTops;
    private int slotCount;
    private int docHeight;

    /**
     * offsetY is zero or negative while the scaled document is taller than the view; when it is
     * shorter, clamping sets the offset to the centring value instead.
     */
    private float zoom = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;

    /**
     * pinching is true only during a scale gesture. hadPinch stays set until the next ACTION_DOWN,
     * so a fling that ends a pinching touch is ignored.
     */
    private boolean pinching = false;
    private boolean hadPinch = false;
    private boolean flinging = false;

    private float lastX;
    private float lastY;
    private float lastFocusX;
    private float lastFocusY;

    /**
     * currentPage is the last page reported to the listener. pendingPage holds a setPage request
     * made before layout exists, and -1 means none.
     */
    private int currentPage = -1;
    private int pendingPage = -1;

    private ValueAnimator zoomAnimator;
    private ScrollListener scrollListener;
    private PageChangeListener pageChangeListener;

    /**
     * Sharper region bitmaps keyed by page, drawn over the full page. They are cleared on a width
     * change, setPage, setDocument and when zoom settles back to 1.
     */
    private final Map<Integer, Crop> crops = new HashMap<>();
    /**
     * Bitmaps drawn in this frame and in the previous one; their difference is applied to the
     * renderer's displayedBitmaps set.
     */
    private final Set<Bitmap> drawnBitmaps = new HashSet<>();
    private final Set<Bitmap> prevDrawnBitmaps = new HashSet<>();

    private AdsManager adsManager;
    private boolean showAds;
    private int pagesPerAd = DEFAULT_PAGES_PER_AD;
    private int firstAdPage = DEFAULT_FIRST_AD_PAGE;
    /**
     * Ad state by slot index: ads that have loaded, slots with a load in flight, and ad views
     * currently added as children.
     */
    private final Map<Integer, NativeAd> loadedAds = new HashMap<>();
    private final Set<Integer> loadingAds = new HashSet<>();
    private final Map<Integer, NativeAdView> attachedAds = new HashMap<>();
    /**
     * Set by destroy; load callbacks that complete after it destroy or drop their result.
     */
    private boolean viewDestroyed = false;

    public ContinuousPdfView(Context context) {
        this(context, null);
    }

    public ContinuousPdfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The canvas child receives touches itself and feeds both detectors through onCanvasTouch.
     */
    public ContinuousPdfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        canvas = new PdfCanvas(context);
        addView(canvas, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroller = new OverScroller(context);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    private void logState(String event) {
        Log.d(TAG, String.format(Locale.US,
                "%s | zoom=%.4f offsetX=%.2f offsetY=%.2f viewW=%d viewH=%d contentW=%d docH=%d pinching=%b flinging=%b animating=%b",
                event, zoom, offsetX, offsetY, getWidth(), getHeight(), contentWidth, docHeight,
                pinching, flinging, zoomAnimator != null));
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Zoom and offsets reset to the top at zoom 1. Layout is computed now only if the view already
     * has a width; otherwise onSizeChanged computes it.
     */
    public void setDocument(PdfPageRenderer renderer, int pageCount, AdsManager adsManager, boolean showAds,
            int pagesPerAd, int firstAdPage) {
        this.renderer = renderer;
        this.pageCount = pageCount;
        this.adsManager = adsManager;
        this.showAds = showAds;
        // Both are at least 1, so the slot count never divides by zero. slotCount counts slots
        // after pages firstAdPage, firstAdPage + pagesPerAd, and so on, that still have a page
        // after them. Example: 20 pages, firstAdPage 5 and pagesPerAd 6 give (20 - 1 - 5) / 6 + 1
        // = 3 slots, after pages 5, 11 and 17. With firstAdPage pages or fewer there are no slots.
        this.pagesPerAd = Math.max(1, pagesPerAd);
        this.firstAdPage = Math.max(1, firstAdPage);
        this.slotCount = pageCount > this.firstAdPage
                ? (pageCount - 1 - this.firstAdPage) / this.pagesPerAd + 1 : 0;
        zoom = 1f;
        offsetX = 0f;
        offsetY = 0f;
        currentPage = -1;
        crops.clear();
        // Ads belong to the previous document's slots, so they are removed and released.
        for (NativeAdView adView : attachedAds.values()) removeView(adView);
        for (NativeAd ad : loadedAds.values()) ad.destroy();
        attachedAds.clear();
        loadedAds.clear();
        adViewsBySlot.clear();
        desiredAds.clear();
        // With these nulled, onSizeChanged rebuilds the layout, and layoutDoc does not use the old
        // document's page tops as its anchor.
        pageHeights = null;
        pageTops = null;
        if (getWidth() > 0) computeLayout();
    }

    /**
     * Reports 0 before any page has been reported.
     */
    public int getCurrentPage() {
        return Math.max(currentPage, 0);
    }

    /**
     * Scroll metrics in screen pixels for an outside scrollbar: total scaled length, viewport
     * height, and distance scrolled from the top as the negated vertical offset.
     */
    public float getContentLength() {
        return docHeight * zoom;
    }

    public float getViewportSize() {
        return getHeight();
    }

    public float getCurrentOffset() {
        return -offsetY;
    }

    /**
     * Takes an offset in the same units as getCurrentOffset, keeps the current zoom and clamps
     * before applying it.
     */
    public void scrollToOffset(float offset) {
        if (pageTops == null) return;
        Log.d(TAG, String.format(Locale.US, "scrollToOffset(%.2f) external call, offsetYBefore=%.2f zoom=%.4f",
                offset, offsetY, zoom));
        offsetY = -offset;
        clampOffsets();
        onOffsetsChanged();
    }

    /**
     * Leaves the offsets where the fling stopped and schedules no settle step.
     */
    public void stopFling() {
        if (!scroller.isFinished()) scroller.abortAnimation();
        flinging = false;
    }

    /**
     * Before layout the request is stored, and computeLayout replays it. Otherwise the index is
     * clamped to a valid page, zoom returns to 1 and the page's top moves to the viewport top,
     * unless clamping pulls it back near the end of the document.
     */
    public void setPage(int pageIndex) {
        if (pageTops == null) {
            pendingPage = pageIndex;
            return;
        }
        int page = Math.max(0, Math.min(pageIndex, pageCount - 1));
        Log.d(TAG, String.format(Locale.US, "setPage(%d) RESET zoom 1f, offsetYBefore=%.2f zoomBefore=%.4f",
                page, offsetY, zoom));
        zoom = 1f;
        offsetX = 0f;
        offsetY = -pageTops[page];
        crops.clear();
        clampOffsets();
        onOffsetsChanged();
    }

    /**
     * Removes the posted callbacks, stops the zoom animation and destroys loaded ads.
     * viewDestroyed makes loads that complete later destroy their ad instead of keeping it.
     */
    public void destroy() {
        viewDestroyed = true;
        removeCallbacks(idleRunnable);
        removeCallbacks(adSyncRunnable);
        removeCallbacks(gestureEndRunnable);
        adSyncPending = false;
        cancelZoomAnimator();
        for (NativeAd ad : loadedAds.values()) {
            ad.destroy();
        }
        loadedAds.clear();
        attachedAds.clear();
        adViewsBySlot.clear();
        desiredAds.clear();
        failedAdRetryAt.clear();
        adFailCounts.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, String.format(Locale.US, "onSizeChanged %dx%d <- %dx%d zoom=%.4f offset=(%.2f,%.2f)",
                w, h, oldw, oldh, zoom, offsetX, offsetY));
        // Layout needs a renderer, at least one page and a width. It is rebuilt on the first
        // sizing or on a width change; a change of height alone keeps layout and offsets as they
        // are.
        if (renderer == null || pageCount <= 0 || w <= 0) return;
        if (pageHeights == null || w != oldw) {
            // Crops were cut at the old width, so their world coordinates no longer fit and they
            // are dropped.
            if (pageHeights != null) {
                crops.clear();
                // keep attached ad view widths in sync with the new view width
                for (Map.Entry<Integer, NativeAdView> entry : attachedAds.entrySet()) {
                    NativeAdView adView = entry.getValue();
                    ViewGroup.LayoutParams lp = adView.getLayoutParams();
                    if (lp != null) {
                        lp.width = w;
                        adView.setLayoutParams(lp);
                    }
                }
            }
            computeLayout();
        }
    }

    /**
     * Each page height is the view width times the page's height-to-width ratio in points, with
     * the width widened to long before multiplying. Example: width 1080 and a 595x842 pt page give
     * 1080 * 842 / 595 = 1528. A pending setPage is applied afterwards and does its own clamp and
     * refresh; otherwise the offsets are clamped and refreshed here.
     */
    private void computeLayout() {
        contentWidth = getWidth();
        pageHeights = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageHeights[i] = (int) ((long) contentWidth * renderer.getPageHeightPt(i) / renderer.getPageWidthPt(i));
        }
        layoutDoc();
        if (pendingPage >= 0) {
            int page = pendingPage;
            pendingPage = -1;
            setPage(page);
        } else {
            clampOffsets();
            onOffsetsChanged();
        }
    }

    /**
     * Pages stack with no gap, and slot si goes right after page firstAdPage + pagesPerAd * si,
     * counted from 1. The page at the viewport top is the anchor: once the new tops are set,
     * offsetY shifts by that page's move times zoom, so the same page stays in view. Example: if
     * the anchor's top moves from 3000 to 2700 at zoom 2, offsetY grows by 600.
     */
    private void layoutDoc() {
        int anchorPage = getCurrentPageInternal();
        float anchorOld = pageTops != null ? pageTops[anchorPage] : 0;
        int[] newTops = new int[pageCount];
        int[] newSlotTops = new int[slotCount];
        int y = 0;
        int si = 0;
        for (int i = 0; i < pageCount; i++) {
            newTops[i] = y;
            y += pageHeights[i];
            if (si < slotCount && (i + 1) == firstAdPage + pagesPerAd * si) {
                newSlotTops[si] = y;
                y += slotHeightFor(si);
                si++;
            }
        }
        pageTops = newTops;
        slotTops = newSlotTops;
        docHeight = y;
        // Skipped when both the old anchor top and the offset are zero, as on a first layout.
        if (anchorOld != 0 || offsetY != 0) {
            Log.d(TAG, String.format(Locale.US,
                    "layoutDoc ANCHOR_ADJUST anchor=%d oldTop=%.1f newTop=%d delta=%.2f offsetYBefore=%.2f zoom=%.4f",
                    anchorPage, anchorOld, pageTops[anchorPage],
                    (pageTops[anchorPage] - anchorOld) * zoom, offsetY, zoom));
            offsetY -= (pageTops[anchorPage] - anchorOld) * zoom;
        }
    }

    /** Fixed ad slot height in pixels, the same for every slot. */
    private int slotHeightFor(int slot) {
        // Example: at density 3 this gives 1080 pixels.
        return Math.round(AD_SLOT_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Binary search for the last page whose top is at or above the viewport's top edge in world
     * pixels, so a slot counts with the page before it. Example: tops 0, 1528 and 4136 with a
     * world top of 2000 give page 1.
     */
    private int getCurrentPageInternal() {
        if (pageTops == null || pageCount == 0) return 0;
        float worldY = -offsetY / zoom;
        int lo = 0, hi = pageCount - 1, result = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (pageTops[mid] <= worldY) { result = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return result;
    }

    /**
     * Binary search for the first page whose bottom is below the viewport's top edge, so a page
     * partly scrolled out still counts. When that edge lies inside a slot, the result is the page
     * after the slot.
     */
    private int firstVisiblePage() {
        if (pageTops == null) return 0;
        float worldY = -offsetY / zoom;
        int lo = 0, hi = pageCount - 1, result = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (pageTops[mid] + pageHeights[mid] > worldY) { result = mid; hi = mid - 1; }
            else lo = mid + 1;
        }
        return result;
    }

    /**
     * Binary search for the last page whose top is above the viewport's bottom edge in world
     * pixels.
     */
    private int lastVisiblePage() {
        if (pageTops == null) return 0;
        float worldBottom = (getHeight() - offsetY) / zoom;
        int lo = 0, hi = pageCount - 1, result = pageCount - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (pageTops[mid] < worldBottom) { result = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return result;
    }

    /**
     * On each axis, a scaled document narrower or shorter than the view is centred; otherwise the
     * offset stays between view size minus document size and 0, so no background shows past either
     * edge. Example: a 1080-wide view at zoom 2 with contentWidth 1080 allows offsetX from -1080
     * to 0.
     */
    private void clampOffsets() {
        float vw = getWidth(), vh = getHeight();
        float beforeX = offsetX, beforeY = offsetY;
        float docW = contentWidth * zoom;
        if (docW <= vw) offsetX = (vw - docW) / 2f;
        else offsetX = Math.min(0f, Math.max(vw - docW, offsetX));
        float docH = docHeight * zoom;
        if (docH <= vh) offsetY = (vh - docH) / 2f;
        else offsetY = Math.min(0f, Math.max(vh - docH, offsetY));
        if (beforeX != offsetX || beforeY != offsetY) {
            Log.d(TAG, String.format(Locale.US,
                    "clampOffsets CHANGED | zoom=%.4f in(%.2f,%.2f) -> out(%.2f,%.2f) docW=%.1f docH=%.1f view=%.0fx%.0f",
                    zoom, beforeX, beforeY, offsetX, offsetY, docW, docH, vw, vh));
        }
    }

    /**
     * Applies the clampOffsets rule to a given zoom and offsets and returns the result without
     * storing it, so animateZoom can compute its end state.
     */
    private float[] clampFor(float z, float ox, float oy) {
        float vw = getWidth(), vh = getHeight();
        float docW = contentWidth * z;
        float docH = docHeight * z;
        float cx = docW <= vw ? (vw - docW) / 2f : Math.min(0f, Math.max(vw - docW, ox));
        float cy = docH <= vh ? (vh - docH) / 2f : Math.min(0f, Math.max(vh - docH, oy));
        return new float[]{cx, cy};
    }

    /**
     * Ads move before renders are requested, and the page listener fires only on a change. The
     * idle callback is removed and reposted, so onIdle runs 250 ms after the last change.
     */
    private void onOffsetsChanged() {
        canvas.invalidate();
        positionAds();
        ensureVisibleRenders();
        int page = getCurrentPageInternal();
        if (page != currentPage) {
            currentPage = page;
            if (pageChangeListener != null) pageChangeListener.onPageChanged(page);
        }
        if (scrollListener != null) scrollListener.onScroll();
        removeCallbacks(idleRunnable);
        postDelayed(idleRunnable, 250);
    }

    /**
     * Handles only full-page renders at contentWidth; crops are requested separately when a
     * gesture settles.
     */
    private void ensureVisibleRenders() {
        if (renderer == null || pageTops == null) return;
        int first = firstVisiblePage();
        int last = lastVisiblePage();
        // Visible pages are requested first, with a callback that redraws the canvas when they
        // arrive.
        for (int i = first; i <= last; i++) {
            if (renderer.getCached(i, contentWidth) == null) {
                renderer.requestPage(i, contentWidth, PdfPageRenderer.PRIORITY_VISIBLE,
                        key -> ViewCompat.postInvalidateOnAnimation(canvas));
            }
        }
        // Two pages above and four below are prefetched last, with no callback. They appear on the
        // next redraw that finds them cached.
        for (int i = Math.max(0, first - 2); i <= Math.min(pageCount - 1, last + 4); i++) {
            if ((i < first || i > last) && renderer.getCached(i, contentWidth) == null) {
                renderer.requestPage(i, contentWidth, PdfPageRenderer.PRIORITY_PREFETCH, null);
            }
        }
    }

    private final Runnable idleRunnable = () -> {
        if (scrollListener != null) scrollListener.onIdle();
    };
    /**
     * Posted 140 ms after a touch ends, a fling finishes or a zoom animation ends, and removed
     * when a new touch or pinch starts, so settling runs only once motion has stopped.
     */
    private final Runnable gestureEndRunnable = this::onGestureSettled;

    /**
     * Zoom no more than 1% above 1 snaps to exactly 1, and crops are dropped so only full pages
     * show. Between 1.01 and REGION_MIN_ZOOM nothing happens. At or above it, a crop is requested
     * for each visible page, and when it arrives it replaces that page's earlier crop.
     */
    private void onGestureSettled() {
        logState("onGestureSettled ENTER");
        if (pageTops == null) return;
        if (zoom <= 1.01f) {
            if (zoom != 1f) {
                Log.d(TAG, String.format(Locale.US, "onGestureSettled SNAP_TO_1 from zoom=%.4f", zoom));
                zoom = 1f;
                clampOffsets();
                onOffsetsChanged();
            }
            if (!crops.isEmpty()) {
                Log.d(TAG, "CROPS CLEARED (zoom settled to 1)");
                crops.clear();
                canvas.invalidate();
            }
            return;
        }
        if (zoom < REGION_MIN_ZOOM) return;
        int first = firstVisiblePage();
        int last = lastVisiblePage();
        for (int i = first; i <= last; i++) requestCrop(i);
    }

    /** Renders a sharper bitmap of the page region around the viewport at the current zoom. */
    private void requestCrop(int page) {
        float fullW = contentWidth;
        float fullH = pageHeights[page];
        // Viewport size and position in world pixels. visTop is measured from this page's top, so
        // it is negative when the page starts below the viewport top.
        float viewWorldW = getWidth() / zoom;
        float viewWorldH = getHeight() / zoom;
        float visLeft = -offsetX / zoom;
        float visTop = -offsetY / zoom - pageTops[page];

        // The region is the viewport grown by REGION_MARGIN on each side, no larger than the page,
        // and shifted to lie inside it. Example: a visible width of 540 grows to 918, which fits a
        // 1080-wide page.
        float regionW = Math.min(viewWorldW * (1f + REGION_MARGIN * 2), fullW);
        float regionH = Math.min(viewWorldH * (1f + REGION_MARGIN * 2), fullH);
        float regionX = Math.max(0, Math.min(visLeft - viewWorldW * REGION_MARGIN, fullW - regionW));
        float regionY = Math.max(0, Math.min(visTop - viewWorldH * REGION_MARGIN, fullH - regionH));

        // scale is bitmap pixels per world pixel. It is capped so each side of the crop stays
        // within MAX_CROP_DIM and the full page it is cut from stays within MAX_FULL_RENDER_DIM wide.
        // Example: a 1080x1920 view and a 1080x1528 page at zoom 2 give a 918x1528 region, a
        // maxScale of min(1.31, 0.785), scale = 1.57 and an output of about 1442x2400.
        float maxScale = Math.min(MAX_CROP_DIM / (regionW * zoom), MAX_CROP_DIM / (regionH * zoom));
        float scale = zoom * Math.min(1f, maxScale);
        if (fullW * scale > MAX_FULL_RENDER_DIM) scale *= MAX_FULL_RENDER_DIM / (fullW * scale);

        // startX and startY are the region's origin in scaled pixels, negated, and renderW by
        // renderH is the whole page at that scale. outW and outH are limited to what remains of
        // the scaled page past that origin.
        int startX = -Math.round(regionX * scale);
        int startY = -Math.round(regionY * scale);
        int renderW = Math.round(fullW * scale);
        int renderH = Math.round(fullH * scale);
        int outW = Math.min(Math.max(1, Math.round(regionW * scale)), renderW + startX);
        int outH = Math.min(Math.max(1, Math.round(regionH * scale)), renderH + startY);

        // The request is skipped when any size comes out at zero or below.
        if (outW <= 0 || outH <= 0 || renderW <= 0 || renderH <= 0) return;
        Log.d(TAG, String.format(Locale.US,
                "CROP REQUEST page=%d reg=(%.1f,%.1f %.1fx%.1f) r=%.4f start=(%d,%d) full=%dx%d out=%dx%d | zoom=%.4f offset=(%.2f,%.2f)",
                page, regionX, regionY, regionW, regionH, scale, startX, startY,
                renderW, renderH, outW, outH, zoom, offsetX, offsetY));

        // scale is reassigned above, so the callback needs this final copy.
        final float storedScale = scale;
        final int requestWidth = contentWidth;
        renderer.requestRegion(page, startX, startY, renderW, renderH, outW, outH,
                PdfPageRenderer.PRIORITY_VISIBLE, key -> {
            Bitmap bmp = renderer.getByKey(key);
            // The zoom may have dropped while the region was rendering. At 1.2 or below, the crop
            // is discarded rather than drawn over the full page, and so is one cut for an older
            // width, whose world coordinates no longer match the layout.
            if (bmp == null || !(zoom > 1.2f) || contentWidth != requestWidth) {
                Log.d(TAG, String.format(Locale.US,
                        "CROP DROPPED page=%d key=%s bitmapNull=%b zoom=%.4f",
                        page, key, bmp == null, zoom));
                return;
            }
            Log.d(TAG, String.format(Locale.US,
                    "CROP ARRIVE page=%d key=%s bitmap=%dx%d storedOrigin=(%.1f,%.1f) storedR=%.4f | zoom=%.4f offset=(%.2f,%.2f)",
                    page, key, bmp.getWidth(), bmp.getHeight(), regionX, regionY, storedScale, zoom, offsetX, offsetY));
            // The origin is this request's region, so the crop lines up with its page however the
            // view has scrolled since.
            crops.put(page, new Crop(bmp, regionX, regionY, storedScale));
            canvas.invalidate();
        });
    }

    /**
     * Backoff after failed ad loads is 30 s after the first failure, 60 s after the second and 90
     * s from the third on. At most two loads run at once.
     */
    private static final long AD_RETRY_BASE_DELAY_MS = 30_000L;
    private static final int MAX_AD_LOAD_RETRIES = 3;
    private static final int MAX_CONCURRENT_AD_LOADS = 2;

    /**
     * Per slot: the earliest time a failed slot may load again, and its count of consecutive
     * failures; both are cleared on a successful load.
     */
    private final Map<Integer, Long> failedAdRetryAt = new HashMap<>();
    private final Map<Integer, Integer> adFailCounts = new HashMap<>();

    /**
     * A load starts only when the slot has nothing loaded or loading, its backoff has passed and
     * fewer than MAX_CONCURRENT_AD_LOADS loads are in flight. A skipped slot is tried again on a
     * later positionAds call while it stays in range.
     */
    private void ensureAdLoading(int slot) {
        if (adsManager == null || viewDestroyed) return;
        if (loadedAds.containsKey(slot) || loadingAds.contains(slot)) return;
        Long retryAt = failedAdRetryAt.get(slot);
        if (retryAt != null && System.currentTimeMillis() < retryAt) return;
        if (loadingAds.size() >= MAX_CONCURRENT_AD_LOADS) return;
        loadingAds.add(slot);
        adsManager.loadNativeAd(new AdsManager.NativeAdLoadCallback() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                loadingAds.remove(slot);
                failedAdRetryAt.remove(slot);
                adFailCounts.remove(slot);
                if (viewDestroyed) {
                    nativeAd.destroy();
                    return;
                }
                loadedAds.put(slot, nativeAd);
                // The ad view is built as soon as the ad arrives and attached in the posted sync.
                // onOffsetsChanged reruns positionAds so the slot can be marked for attachment.
                adViewsBySlot.put(slot, createAdView(nativeAd));
                scheduleAdSync();
                onOffsetsChanged();
            }

            @Override
            public void onAdFailedToLoad(String error) {
                loadingAds.remove(slot);
                if (viewDestroyed) return;
                // After destroy the counters stay untouched; otherwise the failure count grows and
                // the next try is pushed back by the backoff.
                int fails = adFailCounts.containsKey(slot) ? adFailCounts.get(slot) + 1 : 1;
                adFailCounts.put(slot, fails);
                long backoff = AD_RETRY_BASE_DELAY_MS * Math.min(fails, MAX_AD_LOAD_RETRIES);
                failedAdRetryAt.put(slot, System.currentTimeMillis() + backoff);
            }
        });
    }

    /**
     * adViewsBySlot caches built ad views whether or not they are attached. desiredAds holds the
     * slots positionAds wants attached, which syncAdChildren later applies.
     */
    private final Map<Integer, NativeAdView> adViewsBySlot = new HashMap<>();
    private final Set<Integer> desiredAds = new HashSet<>();
    /**
     * Merges several scheduleAdSync calls into one posted sync.
     */
    private boolean adSyncPending = false;
    private final Runnable adSyncRunnable = () -> {
        adSyncPending = false;
        syncAdChildren();
    };

    private void scheduleAdSync() {
        if (adSyncPending) return;
        adSyncPending = true;
        post(adSyncRunnable);
    }

    /**
     * Makes the child views match desiredAds. A wanted slot gets its cached view, or a new one
     * built from its loaded ad, added if the view has no parent; an unwanted slot that is attached
     * is removed. A wanted slot with no loaded ad is skipped until a later sync. Transforms are
     * reapplied at the end, since a newly added view starts unscaled at the frame's top-left.
     */
    private void syncAdChildren() {
        for (int i = 0; i < slotCount; i++) {
            boolean shouldAttach = desiredAds.contains(i);
            NativeAdView attached = attachedAds.get(i);
            if (shouldAttach && attached == null) {
                NativeAdView adView = adViewsBySlot.get(i);
                if (adView == null) {
                    NativeAd ad = loadedAds.get(i);
                    if (ad == null) continue;
                    adView = createAdView(ad);
                    adViewsBySlot.put(i, adView);
                }
                // The view is as wide as contentWidth, so scaling it by zoom matches the scaled
                // page width.
                if (adView.getParent() == null) {
                    addView(adView, new LayoutParams(contentWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                attachedAds.put(i, adView);
            } else if (!shouldAttach && attached != null) {
                removeView(attached);
                attachedAds.remove(i);
            }
        }
        applyAdTransforms();
    }

    /**
     * Uses two bands around the viewport in screen pixels. A slot from two view heights above to
     * four below is loaded or kept, and one from one above to two below is attached. When a slot
     * leaves the wider band, its ad is destroyed and its cached view dropped, and the next sync
     * removes the attached view. Example: with a 2000-pixel view, a slot starting 5000 below the
     * viewport top is loaded but not attached. With showAds false, nothing is loaded or attached,
     * but slots still take space in the layout.
     */
    private void positionAds() {
        if (!showAds || slotCount == 0 || pageTops == null) return;
        int vh = getHeight();
        boolean changed = false;
        for (int i = 0; i < slotCount; i++) {
            int adH = slotHeightFor(i);
            float screenTop = slotTops[i] * zoom + offsetY;
            float screenBottom = screenTop + adH * zoom;
            // ads are loaded well ahead of the viewport, but attached only when close to it
            boolean needsLoad = screenBottom > -2f * vh && screenTop < 4f * vh;
            boolean shouldAttach = screenBottom > -vh && screenTop < vh * 2f;
            if (!needsLoad) {
                changed |= desiredAds.remove(i);
                NativeAd removedAd = loadedAds.remove(i);
                if (removedAd != null) {
                    removedAd.destroy();
                    adViewsBySlot.remove(i);
                }
            } else if (!loadedAds.containsKey(i)) {
                ensureAdLoading(i);
            } else {
                changed |= shouldAttach ? desiredAds.add(i) : desiredAds.remove(i);
            }
        }
        if (changed) scheduleAdSync();
        // Runs on every call, so attached ads follow scroll and zoom without waiting for a sync.
        applyAdTransforms();
    }

    /**
     * Places each attached view like the pages, scaled about its own top-left and then translated,
     * and centres it in its slot by half the unused slot height, scaled by zoom. Example: a
     * 1080-pixel slot holding a 900-pixel view gets 90 world pixels of padding, 180 on screen at
     * zoom 2. Before the view is laid out its height reads 0, so the padding is half the slot.
     */
    private void applyAdTransforms() {
        if (pageTops == null) return;
        for (Map.Entry<Integer, NativeAdView> entry : attachedAds.entrySet()) {
            NativeAdView adView = entry.getValue();
            float centerPad = Math.max(0, (slotHeightFor(entry.getKey()) - adView.getHeight()) / 2f);
            adView.setPivotX(0);
            adView.setPivotY(0);
            adView.setScaleX(zoom);
            adView.setScaleY(zoom);
            adView.setTranslationX(offsetX);
            adView.setTranslationY(slotTops[entry.getKey()] * zoom + offsetY + centerPad * zoom);
        }
    }

    /**
     * Inflates the ad layout without attaching it, binds each asset view to the ad view, fills the
     * assets the ad provides, and hides the rating, store and media views when those assets are
     * absent. The ad is registered last, after all asset views are set.
     */
    private NativeAdView createAdView(NativeAd nativeAd) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_layout, this, false);

        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        Button cta = adView.findViewById(R.id.ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ad_app_icon);
        RatingBar rating = adView.findViewById(R.id.ad_stars);
        TextView store = adView.findViewById(R.id.ad_store);
        MediaView media = adView.findViewById(R.id.ad_media);

        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(cta);
        adView.setIconView(icon);
        adView.setStarRatingView(rating);
        adView.setStoreView(store);

        if (nativeAd.getHeadline() != null) headline.setText(nativeAd.getHeadline());
        if (nativeAd.getBody() != null) body.setText(nativeAd.getBody());
        if (nativeAd.getCallToAction() != null) cta.setText(nativeAd.getCallToAction());
        if (nativeAd.getIcon() != null) icon.setImageDrawable(nativeAd.getIcon().getDrawable());
        if (nativeAd.getStarRating() != null) {
            rating.setRating(nativeAd.getStarRating().floatValue());
            rating.setVisibility(VISIBLE);
        } else {
            rating.setVisibility(GONE);
        }
        if (nativeAd.getStore() != null) {
            store.setText(nativeAd.getStore());
            store.setVisibility(VISIBLE);
        } else {
            store.setVisibility(GONE);
        }
        media.setVisibility(nativeAd.getMediaContent() != null ? VISIBLE : GONE);

        adView.registerNativeAd(nativeAd, media);
        return adView;
    }

    private void cancelZoomAnimator() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
    }

    /**
     * The end offsets keep the screen point at focusX, focusY fixed, because its world position
     * (focus - offset) / zoom is the same at both zooms; they are then clamped for the target
     * zoom. Each frame interpolates zoom and offsets linearly in the eased fraction t, with no
     * clamping between. Example: zooming from 1 to 2.5 at focus 500 with offset 0 ends at 500 -
     * 500 * 2.5 = -750, before clamping.
     */
    private void animateZoom(float target, float focusX, float focusY) {
        cancelZoomAnimator();
        if (pageTops == null) return;
        float beginZoom = zoom, beginX = offsetX, beginY = offsetY;
        float endX = focusX - (focusX - beginX) * (target / beginZoom);
        float endY = focusY - (focusY - beginY) * (target / beginZoom);
        float[] clamped = clampFor(target, endX, endY);
        endX = clamped[0];
        endY = clamped[1];
        Log.d(TAG, String.format(Locale.US,
                "animateZoom START target=%.4f focus=(%.1f,%.1f) z0=%.4f o0=(%.2f,%.2f) of=(%.2f,%.2f)",
                target, focusX, focusY, beginZoom, beginX, beginY, endX, endY));
        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        zoomAnimator.setDuration(230);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        final float fx = endX, fy = endY;
        zoomAnimator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            zoom = beginZoom + (target - beginZoom) * t;
            offsetX = beginX + (fx - beginX) * t;
            offsetY = beginY + (fy - beginY) * t;
            Log.d(TAG, String.format(Locale.US,
                    "animateZoom TICK t=%.3f zoom=%.4f offset=(%.2f,%.2f)", t, zoom, offsetX, offsetY));
            onOffsetsChanged();
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                logState("animateZoom END");
                scheduleGestureEnd();
            }
        });
        zoomAnimator.start();
    }

    /**
     * Removing first leaves one pending settle and restarts its 140 ms wait on each call.
     */
    private void scheduleGestureEnd() {
        removeCallbacks(gestureEndRunnable);
        postDelayed(gestureEndRunnable, 140);
    }

    private void cancelPendingGestureEnd() {
        removeCallbacks(gestureEndRunnable);
    }

    /**
     * Both detectors see each event before panning. A one-finger move pans by the finger's change
     * only when no pinch is active, and lastX, lastY track the finger even during a pinch, so
     * panning resumes without a jump. Returning true keeps the canvas receiving the rest of the
     * gesture.
     */
    private boolean onCanvasTouch(MotionEvent event) {
        if (pageTops == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A running zoom stops before the detectors see the down, because a double tap starts
            // its own zoom from this same event. ValueAnimator.cancel() fires onAnimationEnd,
            // which posts the settle step, so the removal below has to come after the cancel or
            // that settle would still run.
            cancelZoomAnimator();
            cancelPendingGestureEnd();
        }
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) scroller.abortAnimation();
                flinging = false;
                hadPinch = false;
                lastX = event.getX();
                lastY = event.getY();
                logState(String.format(Locale.US, "TOUCH DOWN at (%.1f,%.1f)", lastX, lastY));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pinching && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    offsetX += dx;
                    offsetY += dy;
                    Log.d(TAG, String.format(Locale.US,
                            "TOUCH PAN d=(%.2f,%.2f) pre-clamp offset=(%.2f,%.2f) zoom=%.4f",
                            dx, dy, offsetX, offsetY, zoom));
                    clampOffsets();
                    onOffsetsChanged();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                logState("TOUCH UP/CANCEL");
                // After a fling, computeScroll schedules the settle step once the scroller
                // finishes.
                if (!flinging) scheduleGestureEnd();
                break;
            // Tracking moves to pointer 0, or to pointer 1 when pointer 0 lifts. The event still
            // counts the lifting pointer, so with two fingers the other finger is always found.
            case MotionEvent.ACTION_POINTER_UP:
                int removed = event.getActionIndex();
                int keep = removed == 0 ? 1 : 0;
                if (keep < event.getPointerCount()) {
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                }
                logState(String.format(Locale.US, "TOUCH POINTER_UP new last=(%.1f,%.1f) ptrCount=%d",
                        lastX, lastY, event.getPointerCount()));
                break;
        }
        return true;
    }

    /**
     * Fling bounds follow the clampOffsets rule in whole pixels: a single centring value where the
     * document fits, otherwise view size minus document size up to 0. The scroller starts from the
     * rounded offsets, and computeScroll on the canvas reads its position each frame.
     */
    private void onCanvasFling(float velocityX, float velocityY) {
        if (pageTops == null) return;
        float vw = getWidth(), vh = getHeight();
        float docW = contentWidth * zoom;
        float docH = docHeight * zoom;
        int minX, maxX, minY, maxY;
        if (docW <= vw) minX = maxX = Math.round((vw - docW) / 2f);
        else { minX = Math.round(vw - docW); maxX = 0; }
        if (docH <= vh) minY = maxY = Math.round((vh - docH) / 2f);
        else { minY = Math.round(vh - docH); maxY = 0; }
        flinging = true;
        Log.d(TAG, String.format(Locale.US,
                "FLING start vel=(%.0f,%.0f) from=(%.1f,%.1f) rangeX=[%d,%d] rangeY=[%d,%d] zoom=%.4f",
                velocityX, velocityY, offsetX, offsetY, minX, maxX, minY, maxY, zoom));
        scroller.fling(Math.round(offsetX), Math.round(offsetY),
                Math.round(velocityX), Math.round(velocityY), minX, maxX, minY, maxY);
        ViewCompat.postInvalidateOnAnimation(canvas);
    }

    /**
     * onScaleBegin stops any zoom animation, pending settle and fling, so the pinch alone controls
     * zoom and offsets.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            pinching = true;
            hadPinch = true;
            cancelZoomAnimator();
            cancelPendingGestureEnd();
            if (!scroller.isFinished()) scroller.abortAnimation();
            flinging = false;
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            logState(String.format(Locale.US, "SCALE BEGIN focus=(%.1f,%.1f)", lastFocusX, lastFocusY));
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            if (zoom * factor > MAX_ZOOM) factor = MAX_ZOOM / zoom;
            if (zoom * factor < 1f) factor = 1f / zoom;
            Log.d(TAG, String.format(Locale.US,
                    "SCALE factor=%.5f effective=%.5f focus=(%.1f,%.1f) zoomBefore=%.4f span=%.1f",
                    detector.getScaleFactor(), factor, detector.getFocusX(), detector.getFocusY(),
                    zoom, detector.getCurrentSpan()));
            float fx = detector.getFocusX(), fy = detector.getFocusY();
            offsetX = fx - (lastFocusX - offsetX) * factor;
            offsetY = fy - (lastFocusY - offsetY) * factor;
            zoom *= factor;
            lastFocusX = fx;
            lastFocusY = fy;
            clampOffsets();
            onOffsetsChanged();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            pinching = false;
            logState("SCALE END");
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (pinching || hadPinch) {
                Log.d(TAG, String.format(Locale.US,
                        "FLING SUPPRESSED (post-pinch) vel=(%.0f,%.0f) zoom=%.4f",
                        velocityX, velocityY, zoom));
                return false;
            }
            onCanvasFling(velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float target = zoom > 1.05f ? 1f : DOUBLE_TAP_ZOOM;
            Log.d(TAG, String.format(Locale.US,
                    "DOUBLE_TAP at (%.1f,%.1f) target=%.2f current=%.4f",
                    e.getX(), e.getY(), target, zoom));
            animateZoom(target, e.getX(), e.getY());
            return true;
        }
    }

    /**
     * Child view that draws pages, crops and ad placeholders from the outer view's state, passes
     * touches to onCanvasTouch and runs fling frames through computeScroll.
     */
    private class PdfCanvas extends View {
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint fillPaint = new Paint();
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final Matrix cropMatrix = new Matrix();

        PdfCanvas(Context context) {
            super(context);
            setWillNotDraw(false);
            textPaint.setColor(0xFF999999);
            textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
            textPaint.setTextAlign(Paint.Align.CENTER);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0x1F000000);
            labelPaint.setColor(0xFF999999);
            labelPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return onCanvasTouch(event);
        }

        /**
         * Runs during drawing. While the scroller is active, its position becomes the offsets and
         * another frame is requested; the first call after it finishes clears flinging and
         * schedules the settle step.
         */
        @Override
        public void computeScroll() {
            super.computeScroll();
            if (scroller.computeScrollOffset()) {
                offsetX = scroller.getCurrX();
                offsetY = scroller.getCurrY();
                Log.d(TAG, String.format(Locale.US,
                        "FLING TICK offset=(%.2f,%.2f) zoom=%.4f", offsetX, offsetY, zoom));
                onOffsetsChanged();
                ViewCompat.postInvalidateOnAnimation(this);
            } else if (flinging) {
                flinging = false;
                logState("FLING END");
                scheduleGestureEnd();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(BG_COLOR);
            // With no document, the set is still synced, so bitmaps from an earlier frame are
            // removed from the renderer's displayed set.
            if (renderer == null || pageTops == null) {
                drawnBitmaps.clear();
                syncDisplayedBitmaps();
                return;
            }
            int first = firstVisiblePage();
            int last = lastVisiblePage();
            drawnBitmaps.clear();
            for (int i = first; i <= last; i++) {
                float screenTop = pageTops[i] * zoom + offsetY;
                float screenLeft = offsetX;
                float screenRight = offsetX + contentWidth * zoom;
                float screenBottom = screenTop + pageHeights[i] * zoom;
                Bitmap full = renderer.getCached(i, contentWidth);
                if (full != null) {
                    drawnBitmaps.add(full);
                    matrix.setScale(zoom, zoom);
                    matrix.postTranslate(screenLeft, screenTop);
                    canvas.drawBitmap(full, matrix, bitmapPaint);
                } else {
                    fillPaint.setColor(0xFFFFFFFF);
                    canvas.drawRect(screenLeft, screenTop, screenRight, screenBottom, fillPaint);
                    canvas.drawText(String.valueOf(i + 1), (screenLeft + screenRight) / 2f,
                            (screenTop + screenBottom) / 2f, textPaint);
                }
                Crop crop = crops.get(i);
                // A crop whose bitmap has been recycled is skipped, and the full page shows alone.
                if (crop != null && !crop.bitmap.isRecycled()) {
                    drawnBitmaps.add(crop.bitmap);
                    // Crop pixels are world pixels times crop.scale, so scaling by zoom / scale
                    // brings them to screen size. Example: a scale of 1.57 at zoom 2 gives a
                    // drawScale of about 1.27.
                    float drawScale = zoom / crop.scale;
                    cropMatrix.setScale(drawScale, drawScale);
                    cropMatrix.postTranslate(screenLeft + crop.originX * zoom,
                            screenTop + crop.originY * zoom);
                    if (crop != lastLoggedCrop) {
                        lastLoggedCrop = crop;
                        Log.d(TAG, String.format(Locale.US,
                                "CROP DRAW page=%d s=%.4f translate=(%.2f,%.2f) bitmap=%dx%d sysId=%d",
                                i, drawScale, screenLeft + crop.originX * zoom, screenTop + crop.originY * zoom,
                                crop.bitmap.getWidth(), crop.bitmap.getHeight(),
                                System.identityHashCode(crop.bitmap)));
                    }
                    canvas.drawBitmap(crop.bitmap, cropMatrix, bitmapPaint);
                }
            }
            drawAdPlaceholders(canvas);
            syncDisplayedBitmaps();
        }

        /**
         * Draws a white rounded card with a label in each slot that touches the viewport. Insets,
         * corner radius, stroke width and label position all scale with zoom like the page
         * content.
         */
        private void drawAdPlaceholders(Canvas canvas) {
            if (slotCount == 0 || slotTops == null) return;
            float density = getResources().getDisplayMetrics().density;
            float pad = 8 * density * zoom;
            float radius = 12 * density * zoom;
            int vh = getHeight();
            for (int i = 0; i < slotCount; i++) {
                float screenTop = slotTops[i] * zoom + offsetY;
                float screenBottom = screenTop + slotHeightFor(i) * zoom;
                if (screenBottom < 0 || screenTop > vh) continue;
                float left = offsetX + pad;
                float right = offsetX + contentWidth * zoom - pad;
                fillPaint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(left, screenTop + pad, right, screenBottom - pad, radius, radius, fillPaint);
                strokePaint.setStrokeWidth(1 * density * zoom);
                canvas.drawRoundRect(left, screenTop + pad, right, screenBottom - pad, radius, radius, strokePaint);
                canvas.drawText(AD_PLACEHOLDER_TEXT, right - 16 * density * zoom,
                        screenTop + pad + 20 * density * zoom, labelPaint);
            }
        }

        /**
         * Applies only the change from the previous frame to renderer.displayedBitmaps: bitmaps no
         * longer drawn are removed and newly drawn ones added. This frame's set then becomes the
         * previous one.
         */
        private void syncDisplayedBitmaps() {
            if (renderer == null) return;
            for (Bitmap bitmap : prevDrawnBitmaps) {
                if (!drawnBitmaps.contains(bitmap)) renderer.displayedBitmaps.remove(bitmap);
            }
            for (Bitmap bitmap : drawnBitmaps) {
                if (!prevDrawnBitmaps.contains(bitmap)) renderer.displayedBitmaps.add(bitmap);
            }
            prevDrawnBitmaps.clear();
            prevDrawnBitmaps.addAll(drawnBitmaps);
        }
    }

    /**
     * A sharper render of part of one page. The origin is its top-left in world pixels from the
     * page's top-left, and scale is bitmap pixels per world pixel.
     */
    private static class Crop {
        final Bitmap bitmap;
        final float originX;
        final float originY;
        final float scale;

        Crop(Bitmap bitmap, float originX, float originY, float scale) {
            this.bitmap = bitmap;
            this.originX = originX;
            this.originY = originY;
            this.scale = scale;
        }
    }

    /**
     * The crop most recently written to the log, so CROP DRAW is logged once per crop rather than
     * every frame.
     */
    private Crop lastLoggedCrop = null;
}
