/*
 * Stand-in for Play Services' MobileAds: initialize reaches no ad service and does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This does nothing here, whereas Play Services initializes its ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
