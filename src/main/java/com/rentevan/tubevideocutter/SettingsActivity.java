/*
 * Hosts a preference screen whose values are stored in the named preferences file that other
 * screens read for the output folder and the notification switch.
 */
package com.rentevan.tubevideocutter;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Edits the output folder and the completion notification switch, in the preferences file that
 * ProcessorActivity reads.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Also used by ConvertedAudioActivity to read the chosen folder, so both must use this same
     * file name.
     */
    public static final String PREFS_NAME = "com.rentevan.tubevideocutter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the fragment in the window's content view, so the screen needs no layout of its
        // own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before addPreferencesFromResource, so the preferences bind to PREFS_NAME
            // and not to the default preferences file that readers of PREFS_NAME would never see.
            getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
