package com.melvotia.Iraqclass6pdf;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;

/**
 * Wrapper class for native ads to be used in RecyclerView
 */
public class NativeAdItem extends RecyclerViewItem {
    private NativeAd nativeAd;

    /**
     * Stores the given ad as-is. This item never destroys it.
     */
    public NativeAdItem(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public int getType() {
        // The same constant for every native-ad row, whatever ad it wraps.
        return 1;
    }
}
