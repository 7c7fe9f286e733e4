/* Stand-in for the Google Mobile Ads next-gen SDK, which no registry here serves. Not the real SDK: it only lets the app run. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;

/** A banner slot: a load answers on the main thread and shows a plain "ad" box of the asked size. */
public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        // The load always succeeds with a local box on the next main-looper pass. The real SDK
        // requests an ad over the network and can report onAdFailedToLoad instead.
        mainHandler.post(() -> {
            float density = getResources().getDisplayMetrics().density;
            TextView box = new TextView(getContext());
            box.setText("إعلان");
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.BLACK);
            box.setBackgroundColor(0xFFFFE082);
            removeAllViews();
            addView(box, new LayoutParams(Math.round(request.getAdSize().getWidth() * density),
                    Math.round(request.getAdSize().getHeight() * density), Gravity.CENTER));
            callback.onAdLoaded(new BannerAd());
        });
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
