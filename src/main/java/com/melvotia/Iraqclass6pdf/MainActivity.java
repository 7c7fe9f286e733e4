/*
 * Builds the main screen: a tabbed list of bundled PDF assets from the "files" folder, an optional
 * "mlazem" tab shown only when that asset folder is non-empty, and a tab of store-listing links
 * for related apps. Each file button starts StudyActivity with the asset path. Mlazem rows also
 * carry a star that toggles a favorite saved in SharedPreferences and rebuilds that list with
 * favorites first. AdsManager supplies a banner, native ads slotted into the lists through hidden
 * placeholders, and a rewarded ad; RewardManager's reward state switches between a no-ads offer
 * and a countdown refreshed every second while resumed.
 */
package com.melvotia.Iraqclass6pdf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the dialog listener interface so ExampleDialogMain can call back into showRewardedAd.
 */
public class MainActivity extends AppCompatActivity implements ExampleDialogMain.ExampleDialogListenerMain {
    /**
     * Created in onCreate; the lifecycle methods null-check it before pausing, resuming or
     * destroying ads.
     */
    private AdsManager adsManager;
    /**
     * Holds the banner most recently handed over by the banner-ready listener.
     */
    private AdView adView;
    /**
     * Read only by the share button on the apps tab, to log share events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // UI elements
    private ScrollView filesScrollView;
    /**
     * Each of the three scroll views belongs to one tab; the tab listener shows exactly one and
     * hides the other two.
     */
    private ScrollView mlazemScrollView;
    private ScrollView appsScrollView;
    /**
     * The countdown and the no-ads offer are never both visible: updateNoAdsButtonVisibility shows
     * at most one of them.
     */
    private LinearLayout countdownContainer;
    private LinearLayout noADcontainer;
    private TextView countdownText;
    /**
     * Created in setupCountdownTimer, posted in onResume and removed in onPause, so the countdown
     * only ticks while the screen is in the foreground.
     */
    private Handler countdownHandler;
    private Runnable countdownRunnable;
    /**
     * Set only when the disclaimer is shown, so both stay null otherwise; onDestroy checks for
     * that before removing callbacks.
     */
    private Handler disclaimerHandler;
    private Runnable disclaimerHideRunnable;

    // All native ads shown, so they can be destroyed in onDestroy
    private final List<NativeAd> loadedNativeAds = new ArrayList<>();
    // Native ads shown in the mlazem list, destroyed when that list is rebuilt
    private final List<NativeAd> mlazemNativeAds = new ArrayList<>();
    // Tracks the current load session so stale callbacks can discard their ad.
    private int mlazemListGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars; applySystemBarInsets then pads the toolbar and
        // tab bar so they are not covered.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        configureStatusBarAppearance();
        setContentView(R.layout.activity_main);

        TextView disclaimerBanner = findViewById(R.id.disclaimerBanner);
        disclaimerBanner.setOnClickListener(v ->
                safeStartActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://mohesr.gov.iq/")))
        );
        // The same "MyPrefs" file also stores the mlazem favorites set.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The default of 1 shows the banner on a fresh install. Only the hide runnable writes 0,
        // after which the banner stays hidden on later launches.
        int flag = prefs.getInt("disclaimer_flag", 1);

        if (flag == 1) {
            disclaimerBanner.setVisibility(View.VISIBLE);
            disclaimerHandler = new Handler();
            disclaimerHideRunnable = () -> {
                disclaimerBanner.setVisibility(View.GONE);
                prefs.edit().putInt("disclaimer_flag", 0).apply();
            };
            // 600,000 ms is 10 minutes. If the activity is destroyed sooner, onDestroy cancels
            // this runnable, the flag stays 1, and the banner shows again on the next launch.
            disclaimerHandler.postDelayed(disclaimerHideRunnable, 600_000L);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        applySystemBarInsets();

        adsManager = new AdsManager(this);
        // The banner may arrive after the activity is finishing, so it is dropped then. The parent
        // check avoids adding a view that is already attached, and index 0 puts the banner first
        // in the container.
        adsManager.setBannerReadyListener(adView -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            this.adView = adView;
            LinearLayout adContainer = findViewById(R.id.AdContainer);
            if (adView.getParent() == null) {
                adContainer.addView(adView, 0);
            }
        });
        // The rewarded ad is requested here because the no-ads offer only appears once
        // isRewardedAdReady reports true.
        adsManager.loadBannerAd();
        adsManager.preloadInterstitialAd(this);
        adsManager.loadRewardedAd(this);

        // Initialize ScrollViews
        filesScrollView = findViewById(R.id.filesScrollView);
        mlazemScrollView = findViewById(R.id.mlazemScrollView);
        appsScrollView = findViewById(R.id.appsScrollView);

        // Check if mlazem folder has files
        boolean hasMlazemFiles = checkMlazemFiles();

        // Setup tab layout dynamically
        setupNavigationTabs(hasMlazemFiles);

        // Load files and "other apps"
        loadFiles("files", R.id.buttonContainer);
        // Without mlazem files this container is never filled and its tab is never added.
        if (hasMlazemFiles) {
            loadFiles("mlazem", R.id.mlazemButtonContainer);
        }
        loadOtherApps();


        // These views must be looked up before updateNoAdsButtonVisibility runs below, since it
        // touches all three.
        noADcontainer = findViewById(R.id.noADcontainer);
        countdownContainer = findViewById(R.id.countdownContainer);
        countdownText = findViewById(R.id.countdownText);

        TextView noAdText = findViewById(R.id.noADtext);
        noAdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog();
            }
        });

        // Click on the "No Ad" container opens the dialog
        noADcontainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog();
            }
        });

        // The timer is only created here; its first run is posted in onResume. The direct call
        // sets the initial offer or countdown state.
        setupCountdownTimer();
        updateNoAdsButtonVisibility();

        // Both the about button and its text open the About screen
        View aboutButton = findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        TextView aboutText = findViewById(R.id.aboutText);
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    // Setup tabs based on the presence of mlazem files
    private void setupNavigationTabs(boolean hasMlazemFiles) {
        // Tabs are added in a fixed order. With mlazem files the positions are files 0, mlazem 1,
        // apps 2. Without them, apps becomes 1 and falls through to the else branch below.
        TabLayout tabLayout = findViewById(R.id.tabLayout);


        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_books).setText(getString(R.string.tab_files)));

        if (hasMlazemFiles) {

            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_notes).setText(getString(R.string.tab_mlazem)));
        }

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_apps).setText(getString(R.string.tab_apps)));


        // The listener hides all three lists first, then reveals the one matching the selected
        // position.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                filesScrollView.setVisibility(View.GONE);
                mlazemScrollView.setVisibility(View.GONE);
                appsScrollView.setVisibility(View.GONE);

                if (position == 0) {
                    filesScrollView.setVisibility(View.VISIBLE);
                } else if (hasMlazemFiles && position == 1) {
                    mlazemScrollView.setVisibility(View.VISIBLE);
                } else {
                    appsScrollView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void applySystemBarInsets() {
        final View toolbar = findViewById(R.id.toolbarmain);
        // The toolbar takes the top and side insets but keeps its own bottom padding. The insets
        // are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
            return insets;
        });

        final View tabLayout = findViewById(R.id.tabLayout);
        // The tab bar mirrors the toolbar: it takes the bottom and side insets and keeps its own
        // top padding.
        ViewCompat.setOnApplyWindowInsetsListener(tabLayout, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    private void configureStatusBarAppearance() {
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Passing false keeps status-bar icons light; passing true makes navigation-bar icons
        // dark.
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(true);
    }

    private boolean checkMlazemFiles() {
        AssetManager assetManager = getAssets();
        try {
            // An empty or null listing counts as no files. A read error is also treated as no
            // files, which hides the mlazem tab.
            String[] mlazemFiles = assetManager.list("mlazem");
            return mlazemFiles != null && mlazemFiles.length > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void loadFiles(String folder, int containerId) {
        LinearLayout buttonContainer = findViewById(containerId);
        AssetManager assetManager = getAssets();

        // For the "files" folder the favorites set is empty and never consulted.
        boolean isMlazem = folder.equals("mlazem");
        // Snapshot favorites once per load.
        final Set<String> favoritesSnapshot = isMlazem ? getFavorites() : new HashSet<>();
        // Bind callbacks to the current list so a stale callback cannot attach to a rebuilt list.
        final int generation = mlazemListGeneration;

        try {
            String[] files = assetManager.list(folder);
            if (files != null) {
                List<String> fileList = new ArrayList<>(Arrays.asList(files));

                if (isMlazem) {
                    // Pinned favorites float to the top; only that relative order is preserved.
                    fileList.sort((a, b) -> {
                        boolean af = favoritesSnapshot.contains(a);
                        boolean bf = favoritesSnapshot.contains(b);
                        if (af != bf) return af ? -1 : 1;
                        return 0;
                    });
                }

                // buttonCounter counts file rows only. insertIndex counts every child added,
                // placeholders included, so rows are inserted ahead of any children the layout
                // already placed in the container.
                int buttonCounter = 0;
                int insertIndex = 0;

                for (String fileName : fileList) {
                    View row;
                    if (isMlazem) {
                        row = createMlazemRow(fileName, favoritesSnapshot.contains(fileName));
                    } else {
                        Button fileButton = new Button(this);
                        fileButton.setText(fileName.replace(".pdf", ""));
                        fileButton.setBackgroundResource(R.drawable.rounded_corner);
                        fileButton.setTextColor(getResources().getColor(android.R.color.white));
                        fileButton.setTypeface(Typeface.DEFAULT_BOLD);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        params.setMargins(40, 20, 40, 0);
                        fileButton.setLayoutParams(params);
                        fileButton.setOnClickListener(v -> openAssetFile(folder + "/" + fileName));
                        row = fileButton;
                    }

                    // Rows are added at explicit indexes rather than appended, keeping file order
                    // fixed even though ad views are swapped in later.
                    buttonContainer.addView(row, insertIndex);
                    buttonCounter++;
                    insertIndex++;

                    // A mid-list ad slot comes right after the third file row. Example with five
                    // files: rows go to indexes 0–2, a placeholder to 3, rows to 4–5, and the end
                    // placeholder to 6. With fewer than three files only the end slot is added.
                    if (buttonCounter == 3 && adsManager.ShowAds()) {
                        // Immediately insert a placeholder at the native-ad position
                        View placeholder = createAdPlaceholder();
                        buttonContainer.addView(placeholder, insertIndex);
                        loadAndReplaceAdPlaceholder(buttonContainer, placeholder, insertIndex,
                                isMlazem, generation);
                        insertIndex++;
                    }
                }

                // The trailing slot is added whenever there is at least one file. With exactly
                // three files it lands directly after the mid-list slot.
                if (fileList.size() > 0 && adsManager.ShowAds()) {
                    // Insert placeholder at the end to respect button order
                    View placeholder = createAdPlaceholder();
                    buttonContainer.addView(placeholder, insertIndex);
                    loadAndReplaceAdPlaceholder(buttonContainer, placeholder, insertIndex,
                            isMlazem, generation);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ===== Favorites helpers =====

    private Set<String> getFavorites() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The set is copied because the one returned by getStringSet must not be modified, and
        // toggleFavorite mutates its result.
        return new HashSet<>(prefs.getStringSet("mlazem_favorites", new HashSet<>()));
    }

    private void toggleFavorite(String fileName) {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        Set<String> favorites = getFavorites();
        if (favorites.contains(fileName)) {
            favorites.remove(fileName);
        } else {
            favorites.add(fileName);
        }
        // Stores the mutated copy as a new set instance; apply writes asynchronously, but later
        // getStringSet calls already see the new value.
        prefs.edit().putStringSet("mlazem_favorites", favorites).apply();
    }

    // Rebuild the mlazem list after a favorite change; its native ads are destroyed and requested again.
    private void reloadMlazemList() {
        // Bump the generation FIRST so any in-flight callbacks of the old list go stale.
        mlazemListGeneration++;
        LinearLayout container = findViewById(R.id.mlazemButtonContainer);
        // Destroy + drop the mlazem ads; loadFiles inserts new ones at the re-sorted positions.
        for (NativeAd ad : mlazemNativeAds) {
            // The ads are destroyed and removed from loadedNativeAds before the list is cleared,
            // so onDestroy never destroys them a second time.
            ad.destroy();
        }
        loadedNativeAds.removeAll(mlazemNativeAds);
        mlazemNativeAds.clear();
        // This also removes placeholders whose ads are still loading. Their success callbacks are
        // discarded by the generation check, and removing a view that is no longer a child does
        // nothing.
        container.removeAllViews();
        loadFiles("mlazem", R.id.mlazemButtonContainer);
    }

    // Build a file row: file button + favorite toggle star.
    private View createMlazemRow(String fileName, boolean isFavorite) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.setMargins(40, 20, 40, 0);
        row.setLayoutParams(rowParams);

        Button fileButton = new Button(this);
        fileButton.setText(fileName.replace(".pdf", ""));
        fileButton.setBackgroundResource(R.drawable.rounded_corner);
        fileButton.setTextColor(getResources().getColor(android.R.color.white));
        fileButton.setTypeface(Typeface.DEFAULT_BOLD);
        // weight 1 so the file button fills the row next to the favorite star
        fileButton.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        ));
        fileButton.setOnClickListener(v -> openAssetFile("mlazem/" + fileName));

        ImageButton favButton = new ImageButton(this);
        favButton.setBackgroundResource(R.drawable.rounded_corner);
        favButton.setImageResource(isFavorite ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
        favButton.setScaleType(ImageView.ScaleType.CENTER);
        // Converts 48 dp to pixels; for example, a density of 2.0 gives 96 px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams(size, size);
        favParams.setMargins(10, 0, 0, 0);
        favButton.setLayoutParams(favParams);
        favButton.setPadding(12, 12, 12, 12);
        favButton.setOnClickListener(v -> {
            toggleFavorite(fileName);
            reloadMlazemList();
        });

        row.addView(fileButton);
        row.addView(favButton);
        return row;
    }

    // Create an invisible placeholder for an ad so the button section's order is preserved
    private View createAdPlaceholder() {
        // The placeholder is a zero-space position marker: it is GONE, so it takes no room, yet it
        // holds an index that the ad view later takes over.
        View placeholder = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                50
        );
        params.setMargins(40, 20, 40, 20);
        placeholder.setLayoutParams(params);

        // Initially hidden until ad loads
        placeholder.setVisibility(View.GONE);

        return placeholder;
    }

    // Load ad and replace placeholder
    private void loadAndReplaceAdPlaceholder(LinearLayout container, View placeholder,
                                             int position, boolean isMlazem, int generation) {
        // The view work in both callbacks is posted with runOnUiThread because the load result is
        // delivered through AdsManager's callback rather than from a UI event.
        adsManager.loadNativeAd(new AdsManager.NativeAdLoadCallback() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                runOnUiThread(() -> {
                    // Ads rejected here are destroyed at once because they are never added to the
                    // tracking lists that onDestroy and reloadMlazemList release.
                    if (isFinishing() || isDestroyed()) {
                        nativeAd.destroy();
                        return;
                    }

                    // Only the mlazem list is ever rebuilt, so only its callbacks check the
                    // generation.
                    if (isMlazem && generation != mlazemListGeneration) {
                        // Stale ad from a list that is no longer displayed; discard it.
                        nativeAd.destroy();
                        return;
                    }

                    // Every shown ad goes into loadedNativeAds for onDestroy. Ads placed in the
                    // mlazem container are also tracked separately so a rebuild can release just
                    // those.
                    loadedNativeAds.add(nativeAd);
                    if (container.getId() == R.id.mlazemButtonContainer) {
                        mlazemNativeAds.add(nativeAd);
                    }

                    // Create the native ad view
                    View adView = getLayoutInflater().inflate(
                            R.layout.native_ad_layout,
                            container,
                            false
                    );

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(40, 20, 40, 20);
                    adView.setLayoutParams(params);

                    // Populate the ad view
                    populateNativeAdView(nativeAd, (NativeAdView) adView);

                    // Replace placeholder with actual ad
                    int placeholderIndex = container.indexOfChild(placeholder);
                    if (placeholderIndex != -1) {
                        container.removeView(placeholder);
                        container.addView(adView, Math.min(placeholderIndex, container.getChildCount()));
                    } else {
                        // Fallback: just add the ad view
                        container.addView(adView);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(String errorMessage) {
                runOnUiThread(() -> {
                    // Remove the placeholder if ad fails to load
                    container.removeView(placeholder);
                });
                Log.d("MainActivity", "Native ad failed to load: " + errorMessage);
            }
        });
    }

    // Populate the native ad view with ad data
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        TextView headlineView = adView.findViewById(R.id.ad_headline);
        TextView bodyView = adView.findViewById(R.id.ad_body);
        Button callToActionView = adView.findViewById(R.id.ad_call_to_action);
        ImageView iconView = adView.findViewById(R.id.ad_app_icon);
        RatingBar ratingBar = adView.findViewById(R.id.ad_stars);
        TextView storeView = adView.findViewById(R.id.ad_store);
        MediaView mediaView = adView.findViewById(R.id.ad_media);

        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(callToActionView);
        adView.setIconView(iconView);
        adView.setStarRatingView(ratingBar);
        adView.setStoreView(storeView);

        if (nativeAd.getHeadline() != null) {
            headlineView.setText(nativeAd.getHeadline());
        }
        if (nativeAd.getBody() != null) {
            bodyView.setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() != null) {
            callToActionView.setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() != null) {
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        if (nativeAd.getStarRating() != null) {
            ratingBar.setRating(nativeAd.getStarRating().floatValue());
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }
        if (nativeAd.getStore() != null) {
            storeView.setText(nativeAd.getStore());
            storeView.setVisibility(View.VISIBLE);
        } else {
            storeView.setVisibility(View.GONE);
        }
        if (nativeAd.getMediaContent() != null) {
            mediaView.setVisibility(View.VISIBLE);
        } else {
            mediaView.setVisibility(View.GONE);
        }

        adView.registerNativeAd(nativeAd, mediaView);
    }

    /**
     * The path is relative to the assets root, for example "files/" followed by the file name;
     * StudyActivity receives it in the "assetFileName" extra.
     */
    private void openAssetFile(String assetFileName) {
        Intent intent = new Intent(MainActivity.this, StudyActivity.class);
        intent.putExtra("assetFileName", assetFileName);
        startActivity(intent);
    }

    @Override
    public void showRewardedAd() {
        adsManager.showRewardedAd(this, new AdsManager.RewardedAdCallback() {
            @Override
            public void onRewardEarned() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update UI after reward
                        updateNoAdsButtonVisibility();
                    }
                });
            }

            @Override
            public void onRewardAdClosed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNoAdsButtonVisibility();
                    }
                });
            }
        });
    }


    /**
     * Shows the dialog that this activity listens to through
     * ExampleDialogMain.ExampleDialogListenerMain.
     */
    public void openDialog() {
        ExampleDialogMain exampleDialog = new ExampleDialogMain();
        exampleDialog.show(getSupportFragmentManager(), "example dialog Main");
    }

    private void safeStartActivity(Intent intent) {
        // Checks for a handler before starting, so a device with no browser gets a toast instead
        // of an exception.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "No application found to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each entry is a package name and a button label; the list also includes this app's own
     * package.
     */
    private void loadOtherApps() {
        LinearLayout appsContainer = findViewById(R.id.appsButtonContainer);

        // Organize all apps by grade in a 2D array: [packageName, buttonText]
        String[][] allApps = {
                // 2nd Grade
                {"com.melvotia.Iraqclass2pdf", "ثاني ابتدائي"},
                // 3rd Grade
                {"com.melvotia.Iraqclass3pdf", "ثالث ابتدائي"},
                // 4th Grade
                {"com.melvotia.Iraqclass4pdf", "رابع ابتدائي"},
                // 5th Grade
                {"com.melvotia.Iraqclass5pdf", "خامس ابتدائي"},
                // 6th Grade
                {"com.melvotia.Iraqclass6pdf", "سادس ابتدائي"},
                // 7th Grade
                {"com.melvotia.Iraqclass7pdf", "اول متوسط"},
                // 8th Grade
                {"com.melvotia.Iraqclass8pdf", "الثاني متوسط"},
                // 9th Grade
                {"com.melvotia.Iraqclass9pdf", "الثالث متوسط"},
                // 10th Grade
                {"com.melvotia.Iraqclass10pdf", "الرابع علمي"},
                 {"com.melvotia.Iraqclass12pdf", "خامس علمي"},
                 {"com.melvotia.Iraqclass15pdf", "سادس علمي"}
        };

        // Add buttons for all apps
        for (String[] app : allApps) {
            addAppButton(appsContainer, app[0], app[1]);
        }
    }

    /**
     * The runnable reposts itself every 1000 ms, refreshing the countdown text each time, until
     * onPause removes it.
     */
    private void setupCountdownTimer() {
        countdownHandler = new Handler();
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                updateNoAdsButtonVisibility();
                countdownHandler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Picks one of three states. Active rewarded time shows the countdown. A ready rewarded ad,
     * with RewardManager.ShowAds true, shows the pulsing offer. Otherwise both are hidden.
     */
    private void updateNoAdsButtonVisibility() {
        if (RewardManager.hasActiveRewardedTime(this)) {
            noADcontainer.setVisibility(View.GONE);
            countdownContainer.setVisibility(View.VISIBLE);
            long remainingTime = RewardManager.getRemainingRewardedTime(this);
            String formattedTime = formatTime(remainingTime);
            countdownText.setText(formattedTime);
            // Clears any animation on the countdown container while the countdown is showing.
            countdownContainer.clearAnimation();
        } else if (adsManager.isRewardedAdReady() && RewardManager.ShowAds(this)) {
            noADcontainer.setVisibility(View.VISIBLE);
            countdownContainer.setVisibility(View.GONE);
            // Because this method runs every second, the pulse starts only when none is attached,
            // so it does not restart on each tick.
            if (noADcontainer.getAnimation() == null) {
                Animation glowAnimation = AnimationUtils.loadAnimation(this, R.anim.glow_pulse);
                noADcontainer.startAnimation(glowAnimation);
            }
        } else {
            noADcontainer.setVisibility(View.GONE);
            countdownContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Examples: 3,725,000 ms gives 3725 s, 62 min and 1 h, shown as "⏱ 1h 02m"; 125,000 ms gives
     * "⏱ 2m 05s"; 9,000 ms gives "⏱ 9s".
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        minutes = minutes % 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format("⏱ %dh %02dm", hours, minutes);
        } else if (minutes > 0) {
            return String.format("⏱ %dm %02ds", minutes, seconds);
        } else {
            return String.format("⏱ %ds", seconds);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adsManager != null) {
            adsManager.resumeBanner();
        }
        if (countdownHandler != null && countdownRunnable != null) {
            // post runs the tick right away, so the display is current as soon as the screen
            // resumes.
            countdownHandler.post(countdownRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adsManager != null) {
            adsManager.pauseBanner();
        }
        if (countdownHandler != null && countdownRunnable != null) {
            // Stops the one-second ticks while the activity is not in the foreground.
            countdownHandler.removeCallbacks(countdownRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending disclaimer hide, so the flag is not cleared after the activity is
        // gone.
        if (disclaimerHandler != null && disclaimerHideRunnable != null) {
            disclaimerHandler.removeCallbacks(disclaimerHideRunnable);
        }
        // Clean up any remaining native ads
        for (NativeAd ad : loadedNativeAds) {
            ad.destroy();
        }
        loadedNativeAds.clear();
        if (adsManager != null) {
            adsManager.destroy();
        }

        super.onDestroy();
    }

    // Add a button for a given app with package name and button text
    private void addAppButton(LinearLayout container, String packageName, String buttonText) {
        // Create container for app and share button
        LinearLayout appContainer = new LinearLayout(this);
        appContainer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(40, 20, 40, 0);
        appContainer.setLayoutParams(containerParams);

        // App button
        Button appButton = new Button(this);
        appButton.setText(buttonText);
        appButton.setBackgroundResource(R.drawable.rounded_corner);
        appButton.setTextColor(getResources().getColor(android.R.color.white));
        appButton.setTypeface(Typeface.DEFAULT_BOLD);
        appButton.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f // weight
        ));
        // Opens the store listing for the package; any exception from starting it shows a toast
        // instead.
        appButton.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "تعذر فتح المتجر", Toast.LENGTH_SHORT).show();
            }
        });

        // Share button
        ImageButton shareButton = new ImageButton(this);
        shareButton.setBackgroundResource(R.drawable.rounded_corner);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setScaleType(ImageView.ScaleType.CENTER);
        int buttonSize = (int) (48 * getResources().getDisplayMetrics().density); // 48dp
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        shareParams.setMargins(10, 0, 0, 0);
        shareButton.setLayoutParams(shareParams);
        shareButton.setPadding(12, 12, 12, 12);

        shareButton.setOnClickListener(v -> {
            try {
                String storeLink = "https://play.google.com/store/apps/details?id=" + packageName;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "تحميل تطبيق " + buttonText + ":\n" + storeLink);

                // The share event is logged as soon as the chooser starts, whether or not the user
                // completes the share.
                startActivity(Intent.createChooser(shareIntent, "مشاركة التطبيق"));

                // Track the share
                Bundle params = new Bundle();
                params.putString("content_type", "other_app_share");
                params.putString("item_name", buttonText);
                params.putString("package_name", packageName);
                mFirebaseAnalytics.logEvent("share", params);

            } catch (Exception e) {
                Toast.makeText(this, "تعذرت المشاركة", Toast.LENGTH_SHORT).show();
            }
        });

        // Combine in row
        appContainer.addView(appButton);
        appContainer.addView(shareButton);
        // App rows are appended in array order, below any children the layout already holds.
        container.addView(appContainer);
    }
}
