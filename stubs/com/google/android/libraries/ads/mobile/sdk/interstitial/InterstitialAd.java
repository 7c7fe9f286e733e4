/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

/** Every load answers with an ad on the main thread; showing reports shown, then dismissed. */
public final class InterstitialAd {
    private InterstitialAdEventCallback eventCallback;

    private InterstitialAd() {}

    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void setAdEventCallback(InterstitialAdEventCallback callback) {
        this.eventCallback = callback;
    }

    public void show(Activity activity) {
        // Nothing is displayed: both events fire before show returns, whereas the real ad opens
        // full-screen content first.
        if (eventCallback != null) {
            eventCallback.onAdShowedFullScreenContent();
            eventCallback.onAdDismissedFullScreenContent();
        }
    }
}
