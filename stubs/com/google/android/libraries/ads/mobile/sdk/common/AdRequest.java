/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.common;

/** Every load answers with an ad here, so a request carries nothing the stand-in reads. */
public class AdRequest {
    protected AdRequest() {}

    public static final class Builder {
        public Builder(String adUnitId) {}

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
