/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

import java.util.List;

public final class NativeAdRequest extends AdRequest {
    private NativeAdRequest() {}

    public static final class Builder {
        /**
         * Both arguments are dropped; the real request keeps them.
         */
        public Builder(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes) {}

        public NativeAdRequest build() {
            return new NativeAdRequest();
        }
    }
}
