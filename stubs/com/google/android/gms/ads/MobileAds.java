// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it serves a blank ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Does nothing here, unlike the SDK.
 */
public class MobileAds {
    public static void initialize(Context context) {
    }
}
