package com.melvotia.Iraqclass6pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading screen for a single PDF.
 *
 * <ul>
 *   <li>Opens the document through {@link PdfPageRenderer} and shows it in a
 *       {@link ContinuousPdfView}.</li>
 *   <li>A top banner ad, native ads handed to the PDF view, and a full-screen ad.</li>
 *   <li>Bookmarks the last page per document (see {@link #saveCurrentPage()}).</li>
 *   <li>Loads the per-book JSON answer sheet (shown in the solutions overlay).</li>
 * </ul>
 */
public class StudyActivity extends AppCompatActivity {

    // PDF reader
    private PdfPageRenderer pdfRenderer;
    private ContinuousPdfView pdfView;
    private ProgressBar pdfLoading;
    private TextView pageIndicator;
    /**
     * Stays 0 until the document opens. This gates the page indicator and bookmark saving.
     */
    private int openedPageCount = 0;
    private final Handler indicatorHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideIndicator = () -> pageIndicator.setVisibility(View.GONE);

    // Solutions overlay (JSON Q&A)
    private RecyclerView qaRecyclerView;
    private FrameLayout jsonOverlay;

    private BookmarkManager bookmarkManager;
    private int currentPage = 0;
    private String currentBookName; // Track PDF filename

    private QAAdapter qaAdapter;
    private boolean isOverlayVisible = false; // Track overlay state

    // Ads
    private AdsManager adsManager;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---- ONE-TIME EDGE-TO-EDGE SETUP FOR THE WHOLE ACTIVITY ----
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_study);

        // Disclaimer banner
        TextView disclaimerBanner = findViewById(R.id.disclaimerBanner);

        disclaimerBanner.setOnClickListener(v -> {
            try {
                // Open the URL in an external browser app
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mohesr.gov.iq/"));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // No app can handle the link
                Toast.makeText(this, "لا يوجد متصفح لفتح الرابط", Toast.LENGTH_SHORT).show();
            }
        });


        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // A missing key counts as 1 and shows the banner. Any other stored value leaves the
        // layout's own visibility.
        int disclaimerStatus = prefs.getInt("disclaimer_flag", 1); // default = show

        if (disclaimerStatus == 1) {
            disclaimerBanner.setVisibility(TextView.VISIBLE);
        }
        // Must run after setContentView, because it looks up views from the inflated layout.
        applySystemBarInsets();

        adsManager = new AdsManager(this);
        adsManager.setBannerReadyListener(readyAdView -> {
            // The banner can arrive after the screen has started closing.
            if (isFinishing() || isDestroyed()) return; // never touch a gone screen
            adView = readyAdView;
            LinearLayout adContainer = findViewById(R.id.AdContainer);
            // addView throws if the view already has a parent, so a banner delivered again is not
            // re-added.
            if (adView.getParent() == null) {
                adContainer.addView(adView, 0); // Add at position 0 (top of the container)
            }
        });
        adsManager.loadBannerAd();

        adsManager.loadFullScreenAd(this);

        Intent intent = getIntent();
        String assetFileName = intent.getStringExtra("assetFileName");

        // Initialize the bookmark helper
        bookmarkManager = new BookmarkManager(this);

        // Keeps only the part after the last '/', which keys both bookmarks and the answer-sheet
        // name. For example, "books/ch1.pdf" becomes "ch1.pdf". A name without '/' is kept whole,
        // because lastIndexOf returns -1.
        currentBookName = (assetFileName != null)
                ? assetFileName.substring(assetFileName.lastIndexOf("/") + 1)
                : "unknown_book";
        setupPdfReader(assetFileName);

        // Solutions button (JSON Q&A viewer)
        Button solutionButton = findViewById(R.id.solutionButton);

        // replace swaps every ".pdf" in the name, not just a trailing one. For example, "ch1.pdf"
        // becomes "Json/ch1.json".
        String jsonFileName = "Json/" + currentBookName.replace(".pdf", ".json");
        // The null check keeps the solutions button hidden when no file was passed and the
        // placeholder name is in use.
        if (assetFileName != null && doesJsonExist(jsonFileName)) {
            solutionButton.setVisibility(View.VISIBLE);
            setupJsonViewer();
        }
    }


    /**
     * Opens the PDF and shows its pages as one continuous scrollable view.
     * <p>
     * The open callback may arrive while the activity is closing, so it re-checks
     * {@link #isFinishing()} / {@link #isDestroyed()} before touching views.
     */
    private void setupPdfReader(String assetFileName) {
        pdfView = findViewById(R.id.pdfView);
        pdfLoading = findViewById(R.id.pdfLoading);
        pageIndicator = findViewById(R.id.pageIndicator);

        // Show "page / total" while scrolling, fade it out once scrolling settles.
        pdfView.setScrollListener(new ContinuousPdfView.ScrollListener() {
            @Override
            public void onScroll() {
                showScrollHandle();
                updateScrollHandle();
                // Before the document opens the page total is unknown, so no indicator is shown.
                if (openedPageCount > 0) {
                    pageIndicator.setText((pdfView.getCurrentPage() + 1) + " / " + openedPageCount);
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                // Drops any pending hide so the indicator stays up while scrolling continues.
                // onIdle reposts it with a 900 ms delay.
                indicatorHandler.removeCallbacks(hideIndicator);
            }

            @Override
            public void onIdle() {
                indicatorHandler.postDelayed(hideIndicator, 900);
                scheduleHandleHide();
            }
        });
        pdfView.setPageChangeListener(page -> {
            // Writes the bookmark only when the page actually changes, not on every scroll event.
            if (page != currentPage) {
                currentPage = page;
                saveCurrentPage();
            }
        });
        setupScrollHandle();

        pdfRenderer = new PdfPageRenderer(this);
        pdfRenderer.openAsync(assetFileName, new PdfPageRenderer.OpenCallback() {
            @Override
            public void onOpened(int pageCount) {
                // The open can complete after the activity is finishing, when views must not be
                // touched.
                if (isFinishing() || isDestroyed()) return;
                pdfLoading.setVisibility(View.GONE);
                openedPageCount = pageCount;
                pdfView.setDocument(pdfRenderer, pageCount, adsManager,
                        adsManager.ShowAds(),
                        AdsManager.getNativeAdInterval(),
                        AdsManager.getNativeAdFirstPage());

                // Restore saved bookmark
                int savedPageIndex = bookmarkManager.getBookmark(currentBookName);
                // Clamps a saved page past the end of a shorter document to its last page. For
                // example, saved page 40 in a 30-page book opens page 29.
                int targetPage = Math.min(savedPageIndex, pageCount - 1);
                // Post so the viewport is measured before jumping by page.
                pdfView.post(() -> pdfView.setPage(targetPage));
            }

            @Override
            public void onError(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                pdfLoading.setVisibility(View.GONE);
                Toast.makeText(StudyActivity.this, "خطأ في فتح الملف", Toast.LENGTH_LONG).show();
            }
        });
    }

    /*
     * Fast-scroll handle: a right-edge column (~12% of the screen wide, at least 44dp)
     * whose thumb tracks ContinuousPdfView's content/viewport/offset geometry and maps
     * a drag fractionally to the document.
     */
    private View scrollHandle;
    private View scrollThumb;
    private boolean handleDragging = false;
    private float dragStartY;
    private int dragStartTop;
    private int thumbTop = 0;

    /** Hides the handle shortly after scrolling stops (and after a drag ends). */
    private final Runnable hideHandle = () -> {
        // Does nothing mid-drag. The ACTION_UP branch reschedules the hide once the finger lifts.
        if (!handleDragging && scrollHandle != null) {
            scrollHandle.animate().cancel();
            scrollHandle.animate().alpha(0f).setDuration(250).withEndAction(() -> {
                scrollHandle.setVisibility(View.GONE);
                // Opacity is restored after the view is gone, so alpha is 1 whenever the handle is
                // hidden.
                scrollHandle.setAlpha(1f);
            }).start();
        }
    };

    private void setupScrollHandle() {
        scrollHandle = findViewById(R.id.scrollHandle);
        scrollThumb = findViewById(R.id.scrollThumb);
        float density = getResources().getDisplayMetrics().density;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Column width ≈ 12% of the screen, floored at 44dp so it stays draggable.
        int touchWidth = Math.max(screenWidth * 12 / 100, (int) (44 * density));
        ViewGroup.LayoutParams handleParams = scrollHandle.getLayoutParams();
        handleParams.width = touchWidth;
        scrollHandle.setLayoutParams(handleParams);

        scrollHandle.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handleDragging = true;
                    // Stops any fling so it does not keep scrolling against the drag.
                    pdfView.stopFling();
                    dragStartY = e.getY();
                    // thumbTop is the position last computed by updateScrollHandle, so the drag
                    // continues from where the thumb is drawn.
                    dragStartTop = thumbTop;
                    showScrollHandle(); // keep visible while dragging
                    scrollThumb.setPressed(true);
                    pageIndicator.setVisibility(View.VISIBLE);
                    indicatorHandler.removeCallbacks(hideIndicator);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move without a preceding down on the handle is not consumed.
                    if (!handleDragging) return false;
                    int maxTop = scrollHandle.getHeight() - scrollThumb.getHeight();
                    // Target = drag distance + where the thumb sat at touch-down, so
                    // grabbing anywhere does not jump the thumb under the finger.
                    float target = dragStartTop + (e.getY() - dragStartY);
                    target = Math.max(0, Math.min(target, maxTop));
                    // When the thumb fills the whole track, maxTop is 0 and the fraction is pinned
                    // to 0 instead of dividing by zero.
                    float fraction = maxTop <= 0 ? 0f : target / maxTop;
                    float scrollable = pdfView.getContentLength() - pdfView.getViewportSize();
                    // With content shorter than the viewport, scrollable is negative, and the max
                    // pins the offset to 0.
                    pdfView.scrollToOffset(fraction * Math.max(0f, scrollable));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handleDragging = false;
                    scrollThumb.setPressed(false);
                    scheduleHandleHide();
                    indicatorHandler.postDelayed(hideIndicator, 900);
                    return true;
            }
            return false;
        });
    }

    /** Reposition + resize the thumb from the PdfView's current geometry. */
    private void updateScrollHandle() {
        // Skipped while the handle is hidden. showScrollHandle makes it visible before calling
        // this, so the thumb is positioned on first appearance.
        if (scrollHandle == null || scrollHandle.getVisibility() != View.VISIBLE) return;
        float contentLen = pdfView.getContentLength();
        float viewportLen = pdfView.getViewportSize();
        float offset = pdfView.getCurrentOffset();
        int trackHeight = scrollHandle.getHeight();
        // When everything fits, or the track is not measured yet, this returns early. That avoids
        // dividing by a zero or negative scrollable length, and the thumb keeps its last geometry.
        if (contentLen <= viewportLen || trackHeight <= 0) return;

        float density = getResources().getDisplayMetrics().density;
        int minThumb = (int) (56 * density);
        // Thumb length is proportional to the visible share of the content, floored at 56dp and
        // capped at the track. For example, track 2000px, viewport 1000, content 50000 gives 40px,
        // which is raised to 168px at density 3.
        int thumbHeight = (int) (trackHeight * viewportLen / contentLen);
        thumbHeight = Math.min(Math.max(minThumb, thumbHeight), trackHeight);
        int maxTop = trackHeight - thumbHeight;
        float scrollable = contentLen - viewportLen;
        // Thumb travel maps linearly to scroll offset. Half-way through the scrollable length puts
        // the thumb at half of maxTop.
        thumbTop = (int) (maxTop * offset / scrollable);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollThumb.getLayoutParams();
        // Layout params are reassigned only on a real change, so unchanged scroll frames do not
        // trigger a relayout.
        if (lp.height != thumbHeight || lp.topMargin != thumbTop) {
            lp.height = thumbHeight;
            lp.topMargin = thumbTop;
            scrollThumb.setLayoutParams(lp);
        }
    }

    private void showScrollHandle() {
        if (scrollHandle == null) return;
        // The hide-handle and hide-indicator runnables share one main-thread handler, so each is
        // removed separately.
        indicatorHandler.removeCallbacks(hideHandle);
        // Fades in only from the hidden state. If the handle is already shown, a running fade-out
        // is cancelled and full opacity restored instead.
        if (scrollHandle.getVisibility() != View.VISIBLE) {
            scrollHandle.setAlpha(0f);
            scrollHandle.setVisibility(View.VISIBLE);
            scrollHandle.animate().alpha(1f).setDuration(150).start();
        } else {
            scrollHandle.animate().cancel();
            scrollHandle.setAlpha(1f);
        }
        updateScrollHandle();
    }

    private void scheduleHandleHide() {
        indicatorHandler.removeCallbacks(hideHandle);
        // Each scroll-idle or drag-end restarts the 800 ms countdown rather than stacking another
        // hide.
        indicatorHandler.postDelayed(hideHandle, 800);
    }

    /**
     * Checks whether the asset JSON for the current book exists — controls showing the
     * solutions button. Catches IOException so a missing file just hides the
     * button instead of throwing.
     */
    private boolean doesJsonExist(String filePath) {
        try {
            // The stream is opened only to test that the asset exists, and closed at once.
            getAssets().open(filePath).close();
            return true; // File exists
        } catch (IOException e) {
            return false; // File not found
        }
    }

    // ---------- INSETS ----------

    private void applySystemBarInsets() {
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.AdContainer), (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // Only the top padding takes the status-bar height, so the banner sits below
                    // it.
                    v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), v.getPaddingBottom());
                    return insets;
                });

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.solutionButton), (v, insets) -> {
                    Insets navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    ViewGroup.MarginLayoutParams lp =
                            (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Lifts the button above the navigation bar by its height.
                    lp.bottomMargin = navBar.bottom;
                    v.setLayoutParams(lp);
                    return insets;
                });

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.jsonOverlay), (v, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // The overlay is padded at both ends so the list clears both system bars.
                    v.setPadding(v.getPaddingLeft(), bars.top,
                            v.getPaddingRight(), bars.bottom);
                    return insets;
                });
    }

    // ---------- JSON VIEW ----------

    /**
     * Wires the in-app solutions (answer sheet) overlay: a full-screen Q&A list shown over
     * the PDF, a live-filter search box, and a button that toggles the overlay and loads
     * the question set derived from the current book's filename.
     */
    private void setupJsonViewer() {
        jsonOverlay = findViewById(R.id.jsonOverlay);
        qaRecyclerView = findViewById(R.id.qaRecyclerView);
        qaRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        EditText searchBox = findViewById(R.id.searchBox);
        Button solutionButton = findViewById(R.id.solutionButton);

        // Search filter
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is null until the overlay is first opened and its JSON parsed.
                if (qaAdapter != null) {
                    qaAdapter.filter(s.toString());
                }
            }
        });

        // Toggle overlay
        solutionButton.setOnClickListener(v -> {
            // The JSON is re-read and re-parsed on every open. The new adapter starts unfiltered
            // even if the search box still holds text.
            if (!isOverlayVisible) {
                // Show overlay
                String jsonFileName = currentBookName.replace(".pdf", ".json");
                String json = loadJSONFromAsset("Json/" + jsonFileName);
                displayQAItems(json);
                jsonOverlay.setVisibility(View.VISIBLE);
                solutionButton.setText("إغلاق"); // 'Close' in Arabic
            } else {
                // Hide overlay
                jsonOverlay.setVisibility(View.GONE);
                solutionButton.setText("الحلول"); // 'Solutions' in Arabic
            }
            // The flag flips after either branch, so it always matches the overlay's visibility.
            isOverlayVisible = !isOverlayVisible;
        });
    }

    /**
     * Parses the answer-sheet JSON and populates the Q&A adapter.
     * <p>
     * Two accepted shapes:
     * <ol>
     *   <li>A top-level array of {@code {question, answer, explanation}} objects.</li>
     *   <li>A top-level object wrapping a key {@code "solutions"} whose value is that array.</li>
     * </ol>
     * The first attempt parses the data as an object and looks for {@code "solutions"};
     * if any of that fails (not an object, missing key, etc.) the catch falls back to
     * parsing the whole string as a plain array. On any failure it just prints the stack
     * trace instead of crashing.
     */
    private void displayQAItems(String jsonString) {
        try {
            List<QAItem> dataList = new ArrayList<>();

            JSONArray solutionsArray; // This will hold the array we find

            try {
                // --- First Attempt: Assume the data is wrapped in an object ---
                // e.g., { "solutions": [...] }
                JSONObject outerObj = new JSONObject(jsonString);

                // Check for the key and get the array inside it
                if (outerObj.has("solutions")) {
                    // If "solutions" is present but not an array, this throws. The fallback then
                    // tries to parse the object text as an array, which also throws and lands in
                    // the outer catch.
                    solutionsArray = outerObj.getJSONArray("solutions");
                } else {
                    // This is a valid JSON object, but it's not the format we expect
                    throw new Exception("Invalid format");
                }

            } catch (Exception e) {
                // --- Fallback: Assume the data is just a plain array ---
                // e.g., [ { "question": ... } ]
                // This will run if the first attempt fails for any reason.
                solutionsArray = new JSONArray(jsonString);
            }

            // --- Common Logic: Parse the array we found ---
            // (This part only runs if one of the methods above succeeded)
            for (int i = 0; i < solutionsArray.length(); i++) {
                // getJSONObject and getString throw if an entry is not an object or lacks any of
                // the three keys. The outer catch then drops the whole list and leaves the
                // previous adapter in place.
                JSONObject obj = solutionsArray.getJSONObject(i);
                String question = obj.getString("question");
                String answer = obj.getString("answer");
                String explanation = obj.getString("explanation");
                dataList.add(new QAItem(question, answer, explanation));
            }

            // If an adapter already exists, release its top native ad
            // before swapping in a fresh data set.
            if (qaAdapter != null) qaAdapter.destroyTopNativeAd();
            qaAdapter = new QAAdapter(dataList);
            qaRecyclerView.setAdapter(qaAdapter);
            // Runs after setAdapter, so the ad goes into the adapter now attached to the list.
            insertTopNativeAd(); // Native ad above the questions

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the top native ad above the questions when {@code ShowAds()} allows ads.
     */
    private void insertTopNativeAd() {
        // No top native ad is added when ShowAds() is false.
        if (qaAdapter != null && adsManager.ShowAds()) {
            qaAdapter.insertTopNativeAd(adsManager);
        }
    }

    /**
     * Reads an asset file fully into a UTF-8 string (used for the solutions JSON).
     * <p>
     * Opens the asset, copies it through an {@link ByteArrayOutputStream} in 8 KiB chunks,
     * decodes as UTF-8, and closes the stream. Returns an error sentinel string on failure
     * instead of throwing, so callers can just feed the result to
     * {@link #displayQAItems}, where it fails to parse.
     */
    private String loadJSONFromAsset(String filePath) {
        try {
            InputStream is = getAssets().open(filePath);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            is.close();
            // Decoding only after every chunk is buffered keeps multi-byte UTF-8 characters intact
            // when they straddle an 8 KiB boundary.
            return buffer.toString("UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // This sentinel is neither a JSON object nor an array, so displayQAItems fails both
            // parses and only prints a stack trace.
            return "Error loading JSON file";
        }
    }

    // ---------- BOOKMARK ----------

    /**
     * Persists the current page to {@link BookmarkManager}, keyed by the open book's filename.
     * <p>
     * No-ops unless the bookmark manager is initialized AND a book is actually open
     * ({@code openedPageCount > 0}), so it is safe to call from every lifecycle callback
     * ({@code onPause}/{@code onStop}/{@code onDestroy}/{@code onBackPressed}/...) even in
     * states where nothing was ever loaded — it won't clobber a real saved
     * bookmark with page 0 of a never-opened book.
     */
    private void saveCurrentPage() {
        // openedPageCount stays 0 until onOpened runs, so a document that never opened cannot
        // overwrite its stored bookmark with page 0.
        if (bookmarkManager != null && currentBookName != null && openedPageCount > 0) {
            bookmarkManager.saveBookmark(currentBookName, currentPage);
        }
    }

    // ---------- LIFECYCLE ----------

    /**
     * Resumes the banner ad.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adsManager != null) adsManager.resumeBanner();
    }

    /**
     * Pauses the banner ad and persists the current page.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adsManager != null) adsManager.pauseBanner();
        saveCurrentPage();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveCurrentPage();
    }

    /**
     * Closes the {@link PdfPageRenderer}, destroys the PDF view, releases the
     * top native ad and destroys the ads manager.
     */
    @Override
    protected void onDestroy() {
        // The renderer is closed before the view that draws its pages is destroyed.
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (pdfView != null) {
            pdfView.destroy();
        }
        if (qaAdapter != null) qaAdapter.destroyTopNativeAd();
        if (adsManager != null) {
            adsManager.destroy();
        }
        super.onDestroy();
        // saveCurrentPage touches only fields and preferences, so it still runs after views and
        // ads are released.
        saveCurrentPage();
    }

    /**
     * Persists the page (see {@link #saveCurrentPage}) then defers to the normal back
     * handling.
     */
    @Override
    public void onBackPressed() {
        saveCurrentPage();
        super.onBackPressed();
    }

    /**
     * Persists the page when the system saves instance state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveCurrentPage();
    }
}
