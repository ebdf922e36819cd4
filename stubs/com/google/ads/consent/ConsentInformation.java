// Stand-in for the ads consent SDK's ConsentInformation (the consent service can't be had here):
// where the user is and the consent answer are kept in the app's settings, "consentInEea" (true
// while the location is unknown) and "consentStatus".
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConsentInformation {
    public static final int UNKNOWN = 0;
    public static final int NON_PERSONALIZED = 1;
    public static final int PERSONALIZED = 2;

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static ConsentInformation getInstance(Context context) {
        // Each call here builds a new object, unlike the consent SDK, whose getInstance returns
        // one shared instance; all of them still read the same default settings.
        return new ConsentInformation(context);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean("consentInEea", true);
    }

    public int getConsentStatus() {
        return prefs.getInt("consentStatus", UNKNOWN);
    }

    public void setConsentStatus(int status) {
        prefs.edit().putInt("consentStatus", status).apply();
    }
}
