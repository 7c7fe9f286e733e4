package com.melvotia.Iraqclass6pdf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AdsManager - Centralized Google Mobile Ads management (banner, interstitial,
 * rewarded and native ads) built on the Next-Gen SDK.
 */
public class AdsManager {

    /**
     * Fixed tag used for every log line written by this class.
     */
    private static final String TAG = "AdsManager";

    /**
     * Static flags so SDK init and Remote Config bootstrap exactly once per
     * process.
     */
    private static boolean sdkInitStarted = false;
    /**
     * Guarded by the synchronized initRemoteConfig, so concurrent constructors start the fetch
     * only once.
     */
    private static boolean remoteConfigStarted = false;

    /**
     * True once the Next-Gen SDK has finished initialising in this process.
     * Pre-init load attempts are deferred and run in the {@code initialize}
     * callback. Volatile because init runs on a worker thread.
     */
    private static volatile boolean sdkReady = false;

    /**
     * AdsManager instances constructed while SDK init was still running. The
     * init callback flushes the deferred work of each of them, then clears the
     * list; synchronized because init runs on a worker thread.
     */
    private static final List<AdsManager> pendingManagers = new ArrayList<>();

    private AdView adView;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private BannerAd bannerAd; // cached banner ad loaded with BannerAdRequest
    private Context context;
    // Ad unit IDs — injected via constructor or defaulted from strings.xml
    private String bannerAdUnitId;
    private String interstitialAdUnitId;
    private String rewardedAdUnitId;
    private String nativeAdUnitId;

    private boolean isInitialized = false;
    /**
     * Load timestamps so cached ads can be discarded once they are older than
     * the TTL constants below.
     */
    private long interstitialLoadedAt = 0L;
    private long rewardedLoadedAt = 0L;
    /**
     * Set by {@link #destroy()} so async ad-load/dismiss callbacks that fire
     * after
     * the manager was intentionally torn down do nothing instead of
     * auto-reloading a
     * held ad that nobody will ever show.
     */
    private boolean destroyed = false;
    /** Main-thread handler used to marshal ad lifecycle callbacks safely. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending loads deferred because the manager was constructed before SDK init.
     */
    private boolean bannerLoadRequested = false;
    private boolean interstitialLoadRequested = false;
    private boolean rewardedLoadRequested = false;
    /**
     * Native-ad loads deferred until the SDK is ready, retried from the init
     * callback.
     */
    private final List<NativeAdLoadCallback> pendingNativeLoads = new ArrayList<>();
    private BannerReadyListener bannerReadyListener;
    private RewardManager rewardManager;

    /**
     * Listener for when the AdView is ready to be attached to a layout.
     */
    public interface BannerReadyListener {
        void onBannerReady(AdView adView);
    }

    /**
     * Callback interface for rewarded ad events.
     */
    public interface RewardedAdCallback {
        void onRewardEarned();

        void onRewardAdClosed();
    }

    /**
     * Constructor that takes all four ad unit IDs from string resources. Remote Config and SDK
     * init are started here, so constructing the manager starts work as a side effect.
     */
    public AdsManager(Context context) {
        this.context = context;
        this.bannerAdUnitId = context.getString(R.string.banner_ad_id_offical);
        this.interstitialAdUnitId = context.getString(R.string.full_screen_ad_id_offical);
        this.rewardedAdUnitId = context.getString(R.string.reward_ad_id_offical);
        this.nativeAdUnitId = context.getString(R.string.native_ad_id_offical);
        this.rewardManager = new RewardManager(context);
        initRemoteConfig();
        initializeAds(context);
    }

    /**
     * The native unit ID still comes from resources, because this constructor takes no native ID.
     */
    public AdsManager(Context context, String bannerAdUnitId, String interstitialAdUnitId, String rewardedAdUnitId) {
        this.context = context;
        this.bannerAdUnitId = bannerAdUnitId;
        this.interstitialAdUnitId = interstitialAdUnitId;
        this.rewardedAdUnitId = rewardedAdUnitId;
        this.nativeAdUnitId = context.getString(R.string.native_ad_id_offical);
        this.rewardManager = new RewardManager(context);
        initRemoteConfig();
        initializeAds(context);
    }

    /**
     * Fetch the Remote Config values (min-interval, etc.).
     * Static so it runs once per process even if multiple short-lived activities
     * each build their own AdsManager.
     */
    private static synchronized void initRemoteConfig() {
        // Later calls return at once, so the settings, defaults and fetch below are applied once
        // per process.
        if (remoteConfigStarted)
            return;
        remoteConfigStarted = true;
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // Cached values count as fresh for 3600 s (one hour) before a new fetch hits the network.
        rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build());
        rc.setDefaultsAsync(R.xml.remote_config_defaults);
        // Asynchronous; until activation finishes, getters see the XML defaults or the library's
        // zero default for a missing key.
        rc.fetchAndActivate();
    }

    /**
     * Remote-Config-driven list cadence: show a native ad every N items.
     * Out-of-range values fall back to the built-in default.
     */
    public static int getNativeAdInterval() {
        long v = FirebaseRemoteConfig.getInstance().getLong("native_ad_interval");
        // Accepted range is 3..30. For example, 4 stays 4, while 0, 2 or 45 all become 6.
        return (int) ((v < 3 || v > 30) ? 6 : v);
    }

    public static int getNativeAdFirstPage() {
        long v = FirebaseRemoteConfig.getInstance().getLong("native_ad_first_page");
        // Accepted range is 2..30. For example, 8 stays 8, while 0, 1 or 31 become 5.
        return (int) ((v < 2 || v > 30) ? 5 : v);
    }

    /**
     * Minimum interval (seconds) between full-screen interstitial displays,
     * enforced via a persistent timestamp in SharedPreferences — so it holds
     * across every AdsManager instance and survives process death. 0 = no cap.
     */
    private static final String PREFS_NAME = "MyPrefs";
    private static final String LAST_INTERSTITIAL_KEY = "last_interstitial_shown";

    private static long getInterstitialMinIntervalMs() {
        long v = FirebaseRemoteConfig.getInstance().getLong("interstitial_min_interval_sec");
        // Seconds become milliseconds. For example, 120 gives 120000. A negative value or one
        // above 3600 gives 90 s (90000). A 0 is kept, which disables the cap.
        return ((v < 0 || v > 3600) ? 90 : v) * 1000L;
    }

    private boolean isInterstitialOnCooldown() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long last = prefs.getLong(LAST_INTERSTITIAL_KEY, 0L);
        // With no stored stamp, last is 0, so the difference is huge and the result is false. With
        // a 0 interval, the result is false for any non-negative difference.
        return System.currentTimeMillis() - last < getInterstitialMinIntervalMs();
    }

    private void markInterstitialShown() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putLong(LAST_INTERSTITIAL_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * A full-screen ad can only be shown while its host context is a live
     * Activity. Anything else (e.g. an Application context, or a finishing or
     * destroyed activity) counts as dead, and callers must neither attempt a
     * show nor consume the cached ad in that case.
     */
    private static boolean isActivityDead(Context ctx) {
        // An Application or any other non-Activity context counts as dead. This is what makes the
        // later Activity casts hold on the interstitial paths.
        if (!(ctx instanceof Activity))
            return true;
        Activity a = (Activity) ctx;
        return a.isFinishing() || a.isDestroyed();
    }

    /**
     * Initialize the Google Mobile Ads SDK (Next-Gen SDK) on a worker thread;
     * the completion callback is posted to the main thread.
     */
    private void initializeAds(Context activityContext) {
        // Only the first AdsManager in this process kicks off SDK init.
        if (sdkInitStarted) {
            // A later manager reports initialized as soon as init has merely started.
            isInitialized = true;
            if (sdkReady) {
                // SDK already up (a later activity in the same process) — go straight to the UI.
                initializeBannerAd(activityContext);
            } else {
                // SDK still booting — register so the init callback flushes this manager too.
                synchronized (pendingManagers) {
                    // Deferred work for this manager is replayed by the first manager's init
                    // callback.
                    pendingManagers.add(this);
                }
            }
            return;
        }
        // Set before the thread starts, so any later constructor takes the branch above instead of
        // starting init again.
        sdkInitStarted = true;
        // Use the app context for the SDK init call.
        final Context appContext = activityContext.getApplicationContext();
        final String appId = appContext.getString(R.string.app_ID);

        // Init runs off the main thread. The completion is posted through mainHandler, so every
        // field update and view creation below happens on the main thread.
        new Thread(() -> MobileAds.initialize(
                appContext,
                new InitializationConfig.Builder(appId).build(),
                initializationStatus -> mainHandler.post(() -> {
                    // SDK now ready — run the deferred work on the main thread.
                    sdkReady = true;
                    // The initiating manager is never placed in pendingManagers, so its own
                    // deferred work is flushed directly here.
                    isInitialized = true;
                    Log.d(TAG, "GMA Next-Gen SDK initialized successfully");
                    // Context here belongs to the activity that kicked off init; once that
                    // manager is destroyed, no AdView is built on it.
                    if (!destroyed) initializeBannerAd(activityContext);
                    // sdkReady is already true, so these loads run now instead of setting the
                    // request flags again. Each flag is cleared before its load so the request is
                    // replayed once.
                    if (interstitialLoadRequested) {
                        interstitialLoadRequested = false;
                        loadFullScreenAd(activityContext);
                    }
                    if (rewardedLoadRequested) {
                        rewardedLoadRequested = false;
                        loadRewardedAd(activityContext);
                    }
                    // Fire deferred native-ad loads requested before the SDK finished init.
                    flushPendingNativeLoads();

                    // Flush every manager that deferred work while waiting for init,
                    // each against its own context.
                    synchronized (pendingManagers) {
                        // Each manager gets its own AdView built from the context it was
                        // constructed with, not the initiating activity.
                        for (AdsManager m : pendingManagers) {
                            m.isInitialized = true;
                            m.initializeBannerAd(m.context);
                            if (m.interstitialLoadRequested) {
                                m.interstitialLoadRequested = false;
                                m.loadFullScreenAd(m.context);
                            }
                            if (m.rewardedLoadRequested) {
                                m.rewardedLoadRequested = false;
                                m.loadRewardedAd(m.context);
                            }
                            m.flushPendingNativeLoads();
                        }
                        // Cleared inside the same lock, so no manager is flushed twice. Later
                        // managers see sdkReady and never join the list.
                        pendingManagers.clear();
                    }
                })
        )).start();
    }

    /**
     * Initialize the AdView instance. The actual load happens via loadBannerAd()
     * which uses BannerAdRequest.
     */
    private void initializeBannerAd(Context context) {
        // A fresh AdView replaces any earlier one. The listener, if set, receives it straight
        // away.
        adView = new AdView(context);
        if (bannerReadyListener != null) {
            bannerReadyListener.onBannerReady(adView);
        }
        // Replays a loadBannerAd call made before the AdView or SDK was ready.
        if (bannerLoadRequested) {
            loadBannerAd();
        }
    }

    /**
     * Register a listener to be called when the AdView is ready to be attached to
     * a layout.
     */
    public void setBannerReadyListener(BannerReadyListener listener) {
        this.bannerReadyListener = listener;
        // A listener registered after the AdView exists is called at once. Otherwise it is called
        // later from initializeBannerAd.
        if (listener != null && adView != null) {
            listener.onBannerReady(adView);
        }
    }

    public boolean ShowAds() {
        return RewardManager.ShowAds(context);
    }

    // Intentionally empty lifecycle helpers.
    public void pauseBanner() {
    }

    public void resumeBanner() {
    }

    /**
     * Load a banner ad using BannerAdRequest. If the SDK or the AdView isn't
     * ready yet, the request is remembered and replayed once it is.
     */
    public void loadBannerAd() {
        // The flag stays set, so every later initializeBannerAd also triggers a load.
        bannerLoadRequested = true;
        // All three must hold. When any fails, nothing loads now and only the flag records the
        // request.
        if (sdkReady && adView != null && RewardManager.ShowAds(context)) {
            // Standard BANNER size.
            BannerAdRequest bannerAdRequest = new BannerAdRequest.Builder(bannerAdUnitId, AdSize.BANNER)
                    .build();

            // Load the banner ad with a callback
            adView.loadAd(bannerAdRequest, new AdLoadCallback<BannerAd>() {
                @Override
                public void onAdLoaded(BannerAd ad) {
                    bannerAd = ad; // cache the loaded ad
                    Log.d(TAG, "Banner ad loaded successfully");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.e(TAG, "Banner ad failed to load: " + adError.getMessage());
                    Log.e(TAG, "Banner ad error code: " + adError.getCode());
                }
            });
            Log.d(TAG, "Loading banner ad");
        }
    }

    /**
     * Returns the AdView for manual placement in layouts, or null when ads are
     * disabled according to RewardManager.
     */
    public AdView getAdView() {
        // Returns null while ads are disabled, even when an AdView already exists.
        if (RewardManager.ShowAds(context)) {
            return adView;
        }
        return null;
    }

    /**
     * Load and show an interstitial (full-screen) ad.
     *
     * The ad lifecycle callbacks (dismissed, failed to show, showed) are registered
     * via setAdEventCallback(InterstitialAdEventCallback).
     */
    public void loadInterstitialAd(Context activityContext) {
        loadFullScreenAd(activityContext);
    }

    public void loadFullScreenAd(Context activityContext) {
        // Ad eligibility is checked against the manager's own context. The argument is used only
        // for showing.
        if (destroyed || !RewardManager.ShowAds(context)) {
            return;
        }
        // The argument is not kept. The replay from the init callback uses the initiating or
        // constructing context.
        if (!sdkReady) {
            interstitialLoadRequested = true;
            return;
        }
        // Global frequency cap: min `interstitial_min_interval_sec` between
        // displays (Remote Config; 0 = uncapped). Checked before the cached-ad
        // shortcut so a cached ad can't slip through the cooldown.
        if (isInterstitialOnCooldown()) {
            Log.d(TAG, "Interstitial skipped - within minimum interval");
            return;
        }

        // Expiry guard — drop a cached ad older than the TTL.
        if (interstitialAd != null && System.currentTimeMillis() - interstitialLoadedAt > INTERSTITIAL_TTL_MS) {
            Log.d(TAG, "Cached interstitial expired - discarding");
            interstitialAd = null;
        }

        if (interstitialAd != null) {
            // Never consume the cached ad if the context can't host a full-screen UI.
            if (isActivityDead(activityContext)) {
                Log.d(TAG, "Activity dead - keeping interstitial cached for later");
                return;
            }
            // Showing happens in a later main-thread message, so the state is checked again inside
            // it.
            mainHandler.post(() -> {
                if (!destroyed && interstitialAd != null && !isActivityDead(activityContext)) {
                    interstitialAd.show((Activity) activityContext);
                    Log.d(TAG, "Showing cached interstitial ad");
                }
            });
            return;
        }

        Log.d(TAG, "Loading interstitial ad...");
        // A fresh load is shown as soon as it arrives, subject to the re-check in the posted
        // message.
        InterstitialAd.load(
                new AdRequest.Builder(interstitialAdUnitId).build(),
                new AdLoadCallback<InterstitialAd>() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        if (destroyed) {
                            return;
                        }
                        interstitialAd = ad;
                        // Stamp read by the TTL check on the next call.
                        interstitialLoadedAt = System.currentTimeMillis();
                        Log.i(TAG, "Interstitial ad loaded");

                        // Register the ad event callback to handle
                        // dismissal, show failure, and show events.
                        ad.setAdEventCallback(new InterstitialAdEventCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Cleared before the destroyed check, so a dismissed ad is never
                                // offered again.
                                interstitialAd = null;
                                // Don't preload if this manager was torn down
                                // while the interstitial was on screen.
                                if (destroyed) {
                                    return;
                                }
                                Log.d(TAG, "Interstitial ad dismissed - preloading next ad");
                                // Loads the next ad into the cache without showing it. A later
                                // loadFullScreenAd shows it through the cached path.
                                preloadInterstitialAd(activityContext);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
                                Log.e(TAG, "Failed to show interstitial ad: " + adError.getMessage());
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(TAG, "Interstitial ad shown");
                                // The cooldown counts from actual display, so a failed show does
                                // not start it.
                                markInterstitialShown();
                            }
                        });

                        // Show from a later main-thread message.
                        mainHandler.post(() -> {
                            // Re-check: the manager may have been destroyed, the
                            // interstitial already replaced, or the host activity
                            // gone since the load callback.
                            if (!destroyed && interstitialAd == ad) {
                                if (isActivityDead(activityContext)) {
                                    Log.d(TAG, "Activity dead after load - keeping interstitial cached");
                                    return;
                                }
                                // The cast holds because isActivityDead returned false, which
                                // needs an Activity.
                                ad.show((Activity) activityContext);
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e(TAG, "Failed to load interstitial ad: " + adError.getMessage());
                        Log.e(TAG, "Interstitial ad error code: " + adError.getCode());
                        interstitialAd = null;
                    }
                }
        );
    }

    /**
     * Pre-load the next interstitial ad in the background without showing it.
     */
    public void preloadInterstitialAd(Context activityContext) {
        // Same guards as loadFullScreenAd, but no cooldown check, because nothing is shown here.
        if (destroyed || !RewardManager.ShowAds(context)) {
            return;
        }
        if (!sdkReady) {
            interstitialLoadRequested = true;
            return;
        }
        // Skips the load while any ad is cached, even an expired one.
        if (interstitialAd == null) {
            InterstitialAd.load(
                    new AdRequest.Builder(interstitialAdUnitId).build(),
                    new AdLoadCallback<InterstitialAd>() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            if (destroyed) {
                                return;
                            }
                            interstitialAd = ad;
                            interstitialLoadedAt = System.currentTimeMillis();
                            Log.i(TAG, "Interstitial ad preloaded");
                            ad.setAdEventCallback(new InterstitialAdEventCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    interstitialAd = null;
                                    if (destroyed) {
                                        return;
                                    }
                                    Log.d(TAG, "Interstitial ad dismissed - preloading next ad");
                                    preloadInterstitialAd(activityContext);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
                                    Log.e(TAG, "Failed to show interstitial ad: " + adError.getMessage());
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.d(TAG, "Interstitial ad shown");
                                    markInterstitialShown();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Log.e(TAG, "Failed to preload interstitial ad: " + adError.getMessage());
                        }
                    }
            );
        }
    }

    /**
     * Cached rewarded ads older than this (55 min) are discarded and reloaded.
     */
    private static final long REWARDED_TTL_MS = 55 * 60 * 1000L;
    /**
     * Same 55-min expiry window for cached interstitials.
     */
    private static final long INTERSTITIAL_TTL_MS = 55 * 60 * 1000L;

    /**
     * Load a rewarded ad.
     *
     * The ad event callbacks are registered via setAdEventCallback(RewardedAdEventCallback).
     * The user earned reward callback is passed to show().
     */
    public void loadRewardedAd(Context activityContext) {
        // Deferral happens before the eligibility check. Ad eligibility is checked only once the
        // SDK is ready.
        if (destroyed) {
            return;
        }
        if (!sdkReady) {
            rewardedLoadRequested = true;
            return;
        }
        // If the held ad is past the TTL window, drop it and fall
        // through to load a fresh one.
        if (rewardedAd != null && System.currentTimeMillis() - rewardedLoadedAt > REWARDED_TTL_MS) {
            Log.d(TAG, "Cached rewarded ad expired - discarding");
            rewardedAd = null;
        }
        // Stops when a non-expired ad is already held, so repeated calls start no parallel loads.
        if (rewardedAd != null || !RewardManager.ShowAds(activityContext)) {
            return;
        }
        RewardedAd.load(
                new AdRequest.Builder(rewardedAdUnitId).build(),
                new AdLoadCallback<RewardedAd>() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e(TAG, "Failed to load rewarded ad: " + adError.getMessage());
                        Log.e(TAG, "Rewarded ad error code: " + adError.getCode());
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        if (destroyed) {
                            return;
                        }
                        rewardedAd = ad;
                        // Stamp read by isRewardedAdFresh and the expiry check above.
                        rewardedLoadedAt = System.currentTimeMillis();
                        Log.d(TAG, "Rewarded ad loaded");

                        // Register the ad event callback
                        ad.setAdEventCallback(new RewardedAdEventCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d(TAG, "Rewarded ad dismissed - preloading next ad");
                                rewardedAd = null;
                                // Dismissal clears the ad and starts the next load unless the
                                // manager is destroyed.
                                if (!destroyed) {
                                    loadRewardedAd(activityContext);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
                                Log.e(TAG, "Rewarded ad failed to show: " + adError.getMessage());
                                rewardedAd = null;
                                if (!destroyed) {
                                    loadRewardedAd(activityContext);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * True only if a rewarded ad is both cached and still inside its TTL
     * window.
     */
    private boolean isRewardedAdFresh() {
        // Exactly 55 minutes old still counts as fresh; one millisecond more does not.
        return rewardedAd != null && System.currentTimeMillis() - rewardedLoadedAt <= REWARDED_TTL_MS;
    }

    /**
     * Show a rewarded ad with the caller's reward listener. If no fresh ad is
     * cached, the stale one is dropped and a new load is started instead.
     */
    public void showRewardedAd(Context activityContext, OnUserEarnedRewardListener listener) {
        // Freshness is checked again inside the posted message, because the ad may expire or be
        // cleared before it runs.
        if (isRewardedAdFresh()) {
            mainHandler.post(() -> {
                if (isRewardedAdFresh()) {
                    // show needs an Activity, so activityContext must be one.
                    rewardedAd.show((Activity) activityContext, listener);
                }
            });
        } else {
            // Not ready or past the TTL — discard and start a fresh load.
            rewardedAd = null;
            Log.d(TAG, "Rewarded ad not ready yet - loading...");
            loadRewardedAd(activityContext);
        }
    }

    /**
     * Show a rewarded ad and return whether one was actually displayed. The
     * reward grants time through RewardManager.
     */
    public boolean showRewardedAd(Context activityContext) {
        // Shows synchronously and returns true as soon as show is called, not once the ad is on
        // screen.
        if (isRewardedAdFresh() && RewardManager.ShowAds(context)) {
            rewardedAd.show((Activity) activityContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Log.d(TAG, "The user earned the reward.");
                    // The reward is granted through RewardManager as soon as the user earns it.
                    RewardManager.setEndTimer(activityContext);
                }
            });
            return true;
        }
        Log.d(TAG, "The rewarded ad wasn't ready yet.");
        return false;
    }

    /**
     * Show a rewarded ad and return whether one was actually displayed.
     * When the ad isn't ready this returns false without showing anything.
     * Reward/close are surfaced via {@link RewardedAdCallback}; the time grant
     * itself is done by RewardManager.
     */
    public boolean showRewardedAd(Context activityContext, RewardedAdCallback callback) {
        if (isRewardedAdFresh() && RewardManager.ShowAds(context)) {
            // Replaces the event callback set at load time, so the caller also hears about
            // dismissal and show failure.
            rewardedAd.setAdEventCallback(new RewardedAdEventCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Rewarded ad dismissed");
                    rewardedAd = null;
                    if (!destroyed) {
                        // The next load starts before the caller is notified.
                        loadRewardedAd(activityContext); // preload the next one
                    }
                    if (callback != null) {
                        callback.onRewardAdClosed();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(FullScreenContentError adError) {
                    Log.e(TAG, "Rewarded ad failed to show: " + adError.getMessage());
                    rewardedAd = null;
                    if (!destroyed) {
                        loadRewardedAd(activityContext);
                    }
                    if (callback != null) {
                        callback.onRewardAdClosed(); // still unblock the caller's loading state
                    }
                }
            });

            rewardedAd.show((Activity) activityContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Log.d(TAG, "The user earned the reward.");
                    // Grant the reward as soon as the user earns it.
                    RewardManager.setEndTimer(activityContext);
                    if (callback != null) {
                        callback.onRewardEarned();
                    }
                }
            });
            return true;
        }
        Log.d(TAG, "The rewarded ad wasn't ready yet.");
        return false;
    }

    /** Check if the SDK has been initialized and is ready to serve ads. */
    public boolean isAdsInitialized() {
        return isInitialized;
    }

    /**
     * Tear down all cached ads and the AdView. Call this from the host
     * activity's onDestroy.
     */
    public void destroy() {
        // Mark dead FIRST so any in-flight load/dismiss callbacks know to bail
        // out instead of auto-reloading a cache that nobody will ever show.
        destroyed = true;
        // Clear anything still deferred so a late init callback doesn't revive
        // loads for this manager.
        pendingNativeLoads.clear();
        // Also evict this manager from the shared init-flush list.
        synchronized (pendingManagers) {
            // Without this, a late init callback would create an AdView and start loads for a
            // manager that is already torn down.
            pendingManagers.remove(this);
        }
        // AdView.destroy() is posted to the main thread.
        if (adView != null) {
            // The AdView is released on the main thread, and null is re-checked because the
            // message may run after another teardown.
            mainHandler.post(() -> {
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
            });
        }
        // Cached ads are dropped at once. Load callbacks still in flight see destroyed and discard
        // their results.
        bannerAd = null;
        interstitialAd = null;
        rewardedAd = null;
    }

    /** True if a fresh rewarded ad is cached. */
    public boolean isRewardedAdReady() {
        return isRewardedAdFresh();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Native ads
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Callback for native ad load results.
     */
    public interface NativeAdLoadCallback {
        /**
         * Called when the native ad has been loaded successfully.
         */
        void onAdLoaded(NativeAd nativeAd);

        /**
         * Called when the native ad failed to load.
         *
         * @param error Error description.
         */
        void onAdFailedToLoad(String error);
    }

    /**
     * Load a native ad using NativeAdLoader.
     *
     * The loaded NativeAd is passed to the callback on the main thread; the
     * caller is responsible for rendering it.
     */
    public void loadNativeAd(NativeAdLoadCallback callback) {
        if (destroyed) {
            // Failure is reported asynchronously on the main thread, never from inside this call.
            mainHandler.post(() -> callback.onAdFailedToLoad("AdsManager destroyed"));
            return;
        }
        if (!RewardManager.ShowAds(context)) {
            // Marshal to main like every other path so the caller can mutate
            // adapter/UI state in the callback without thread-checks.
            mainHandler.post(() -> callback.onAdFailedToLoad("Ads disabled by user"));
            return;
        }
        if (!sdkReady) {
            // Deferred — flushed from the init callback once the SDK is ready.
            pendingNativeLoads.add(callback);
            return;
        }

        // Define the native ad types you want to receive
        List<NativeAd.NativeAdType> nativeAdTypes = Collections.singletonList(
                NativeAd.NativeAdType.NATIVE);

        NativeAdLoader.load(
                new NativeAdRequest.Builder(nativeAdUnitId, nativeAdTypes).build(),
                new NativeAdLoaderCallback() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        Log.d(TAG, "Native ad loaded successfully");
                        // Hand off on the main thread so the callback can mutate adapter/UI
                        // state without thread-checks. If we got torn down while loading,
                        // release the orphaned ad instead of handing it to a dead consumer.
                        mainHandler.post(() -> {
                            // A destroyed manager releases the ad itself, because no caller will
                            // receive it.
                            if (destroyed) {
                                nativeAd.destroy();
                                return;
                            }
                            callback.onAdLoaded(nativeAd);
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.e(TAG, "Native ad failed to load: " + adError.getMessage());
                        Log.e(TAG, "Native ad error code: " + adError.getCode());
                        // The message is read on the loader's thread, and only delivery is moved
                        // to the main thread.
                        mainHandler.post(() -> callback.onAdFailedToLoad(adError.getMessage()));
                    }
                }
        );

        Log.d(TAG, "Loading native ad");
    }

    private void flushPendingNativeLoads() {
        // Nothing to replay when no loads were deferred.
        if (pendingNativeLoads.isEmpty()) {
            return;
        }
        // Drain & replay now that the SDK is ready. Copy first so the loop
        // doesn't iterate the list being cleared.
        List<NativeAdLoadCallback> toLoad = new ArrayList<>(pendingNativeLoads);
        // sdkReady is true by now, so the replayed loads run instead of being deferred again.
        pendingNativeLoads.clear();
        Log.d(TAG, "Retrying " + toLoad.size() + " deferred native ad load(s)");
        for (NativeAdLoadCallback cb : toLoad) {
            loadNativeAd(cb);
        }
    }
}
