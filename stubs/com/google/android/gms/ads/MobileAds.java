// Stand-in for the ads SDK's MobileAds, which no registry here serves: it only records that the
// SDK was started.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
