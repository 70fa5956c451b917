// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: an update
// succeeds, no form is required, and ads may be requested once an update has succeeded.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // No form is required, so it is dismissed at once without an error.
        listener.onConsentFormDismissed(null);
    }
}
