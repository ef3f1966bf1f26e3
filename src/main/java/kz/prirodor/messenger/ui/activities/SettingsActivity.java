/*
 * A PreferenceActivity that inflates two preference XML resources onto one screen. Edits go
 * straight to the default SharedPreferences, which Preferences reads.
 */
package kz.prirodor.messenger.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import kz.salem.R;

/**
 * Settings screen: the general and notification preferences, stored in the default
 * SharedPreferences that Preferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        // Both resources add to the same screen, so the notification settings appear below the
        // general ones in this order.
        addPreferencesFromResource(R.xml.pref_notification);
    }

}
