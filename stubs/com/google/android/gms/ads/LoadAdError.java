// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it serves a blank ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
