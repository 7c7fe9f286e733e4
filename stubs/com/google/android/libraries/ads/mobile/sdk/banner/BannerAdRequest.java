/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

/** Carries the size, which the banner's placeholder takes. */
public final class BannerAdRequest extends AdRequest {
    private final AdSize adSize;

    private BannerAdRequest(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public static final class Builder {
        private final AdSize adSize;

        public Builder(String adUnitId, AdSize adSize) {
            // The ad unit id is dropped, unlike the real request, which carries it.
            this.adSize = adSize;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(adSize);
        }
    }
}
