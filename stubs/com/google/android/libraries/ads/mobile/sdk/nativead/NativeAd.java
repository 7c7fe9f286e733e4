/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

/** A plain "ad": a headline, a body and a call to action; no icon, rating, store or media. */
public final class NativeAd {
    public enum NativeAdType { NATIVE }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public static final class MediaContent {
    }

    NativeAd() {}

    public String getHeadline() {
        // The same fixed text is returned for every ad, while the real headline comes from the
        // served ad.
        return "إعلان";
    }

    public String getBody() {
        return "مساحة إعلانية";
    }

    public String getCallToAction() {
        return "فتح";
    }

    public Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public MediaContent getMediaContent() {
        return null;
    }

    /** The plain ad holds nothing to release. */
    public void destroy() {
    }
}
