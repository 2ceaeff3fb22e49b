/*
 * Stand-in for Play Services' AdView: a plain view that the layout can hold. No ad service is
 * reached; loadAd does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The body is empty here, whereas the Play Services AdView requests and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
