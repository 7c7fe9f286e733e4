/*
 * A ScrollView that handles an IllegalArgumentException raised during a size change by dropping
 * focus instead of letting it propagate.
 */
package com.melvotia.Iraqclass6pdf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SafeScrollView extends ScrollView {

    public SafeScrollView(Context context) {
        super(context);
    }

    public SafeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only IllegalArgumentException is caught; any other exception from the superclass still
        // reaches the caller.
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (IllegalArgumentException e) {
            // Drop focus instead of crashing
            clearFocus();
        }
    }
}
