/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.os.Handler;
import android.os.Looper;

/** Every load answers with one native ad on the main thread. */
public final class NativeAdLoader {
    private NativeAdLoader() {}

    public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onNativeAdLoaded(new NativeAd()));
    }
}
