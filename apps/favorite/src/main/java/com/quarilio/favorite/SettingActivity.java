/*
 * Shows the preference screen defined in the settings XML and keeps its two checkboxes in step
 * with AppPreference. On creation each box is set from the stored value, and each click on a box
 * writes its state back.
 */
package com.quarilio.favorite;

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
        // Keys come from string resources so they match the keys in the settings XML. The cast
        // requires that XML to declare both entries as checkboxes.
        CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        cbRing.setChecked(AppPreference.getIsRingWP());
        CheckBoxPreference cbVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
        cbVibrate.setChecked(AppPreference.getIsVibrateRing());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String strKey = preference.getKey();
        // The box has already toggled when this callback runs, so isChecked is the new value to
        // store. Keys are compared ignoring case.
        if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
            CheckBoxPreference cb_ring = (CheckBoxPreference) preference;
            AppPreference.putIsRingWP(cb_ring.isChecked());
            Log.i(TAG, "cb_ring");
        } else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
            CheckBoxPreference cb_vibrate = (CheckBoxPreference) preference;
            AppPreference.putIsVibrateRing(cb_vibrate.isChecked());
            Log.i(TAG, "cb_viberate");
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
