package su.selralia.forestplaces.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import su.selralia.forestplaces.R;

/**
 * Settings screen over the default shared preferences that PreferencesTools reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
