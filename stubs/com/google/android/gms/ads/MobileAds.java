// Stand-in for the Google Mobile Ads SDK's MobileAds: initializing only records that it ran.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }
}
