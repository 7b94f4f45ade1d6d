/*
 * Shows the preference screen built from the settings XML and keeps two checkboxes in step with
 * values held by AppPreference: on creation each box is set from the stored value, and each click
 * writes the box's new state back.
 */
package com.quarilio.racing;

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
        // Keys come from string resources and must match the XML; an unknown key gives a null
        // preference and setChecked would then throw.
        CheckBoxPreference cb = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        boolean isRingWp = AppPreference.getIsRingWP();
        cb.setChecked(isRingWp);
        CheckBoxPreference cb_vibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
        boolean isVibrate = AppPreference.getIsVibrateRing();
        cb_vibrate.setChecked(isVibrate);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // By the time this runs the checkbox has already toggled itself, so isChecked gives the
        // new state; keys are compared ignoring case, and other preferences fall through
        // untouched.
        if (key.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
            CheckBoxPreference cb = (CheckBoxPreference) preference;
            AppPreference.putIsRingWP(cb.isChecked());
            Log.i(TAG, "cb_ring");
        } else if (key.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
            CheckBoxPreference cb_vibrate = (CheckBoxPreference) preference;
            AppPreference.putIsVibrateRing(cb_vibrate.isChecked());
            Log.i(TAG, "cb_viberate");
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
