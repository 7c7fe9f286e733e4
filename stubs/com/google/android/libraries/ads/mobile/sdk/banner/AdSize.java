/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
