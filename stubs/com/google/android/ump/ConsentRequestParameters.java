// Stand-in for the User Messaging Platform (consent) SDK, which no registry here serves: an update
// succeeds, no form is required, and ads may be requested once an update has succeeded.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * Ignored here, unlike the SDK.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
