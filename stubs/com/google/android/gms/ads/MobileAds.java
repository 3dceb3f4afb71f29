// Stand-in for the Google Mobile Ads SDK (play-services-ads), not the real SDK: no registry serves it here.
// Only the members the app calls; it loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
