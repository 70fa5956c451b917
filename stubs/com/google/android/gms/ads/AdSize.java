// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it serves a blank ad.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    /**
     * Width is ignored here; the SDK sizes the banner from it.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
