/*
 * Shows the settings screen from the settings XML and keeps its ring and vibrate checkboxes in
 * step with the values held by AppPreference. onCreate copies the stored values into the
 * checkboxes, and each later tap on either box writes its new state back through AppPreference
 * before the normal click handling runs.
 */
package com.quarilio.hypnotize;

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
        //Init the Status of checkbox

        CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        // Each time the screen is created, the checkbox takes its state from AppPreference,
        // replacing the value it was inflated with.
        cbRing.setChecked(AppPreference.getIsRingWP());
        CheckBoxPreference cbVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
        cbVibrate.setChecked(AppPreference.getIsVibrateRing());


    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        //User select the items of settings
        String strKey = preference.getKey();
        // A checkbox has already toggled before this callback runs, so isChecked gives the value
        // the user just picked. Keys match without regard to case, and taps on other keys go only
        // to the superclass.
        if( strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
            boolean bresult = ((CheckBoxPreference)preference).isChecked();
            AppPreference.putIsRingWP(bresult);
            Log.i(TAG,"cb_ring");
        }else if( strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
            boolean bresult = ((CheckBoxPreference) preference).isChecked();
            AppPreference.putIsVibrateRing(bresult);
            Log.i(TAG,"cb_viberate");
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }


}
