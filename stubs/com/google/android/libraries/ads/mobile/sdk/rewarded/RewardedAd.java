/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

/** Every load answers with an ad on the main thread; showing grants one reward, then dismisses. */
public final class RewardedAd {
    private RewardedAdEventCallback eventCallback;

    private RewardedAd() {}

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.eventCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (eventCallback != null) eventCallback.onAdShowedFullScreenContent();
        // The reward is granted at once with nothing watched, while the real ad grants it only
        // once the user earns it.
        listener.onUserEarnedReward(new RewardItem());
        if (eventCallback != null) eventCallback.onAdDismissedFullScreenContent();
    }
}
