/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    /** Reports back at once, on the calling thread, that initialization is complete. */
    public static void initialize(Context context, InitializationConfig config,
                                  OnInitializationCompleteListener listener) {
        // The listener runs before initialize returns. The real SDK reports completion later, once
        // its initialisation has finished.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
