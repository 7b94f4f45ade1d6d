/*
 * Loads the preference screen from the settings XML and keeps its two check boxes in step with
 * AppPreference. onCreate sets each box from the stored ring and vibrate flags, and every click on
 * either box writes the box's new checked state back.
 */
package com.quarilio.sexy;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity extends PreferenceActivity {
    private static final String TAG = "SettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        CheckBoxPreference cb = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        cb.setChecked(AppPreference.getIsRingWP());
        CheckBoxPreference cb2 = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
        cb2.setChecked(AppPreference.getIsVibrateRing());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String strKey = preference.getKey();
        // Keys are compared to the key strings ignoring case; a click on any other preference
        // skips both branches.
        if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
            AppPreference.putIsRingWP(((CheckBoxPreference) preference).isChecked());
            Log.i(TAG, "cb_ring");
        } else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
            AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
            Log.i(TAG, "cb_viberate");
        }
        // The superclass call runs for every click, including the two boxes, so the default
        // handling is kept.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
