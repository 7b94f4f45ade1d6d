/*
 * Shows a preference screen built from the settings XML resource and keeps two checkboxes in step
 * with values stored through AppPreference. onCreate loads the screen and copies the stored values
 * into the boxes. onPreferenceTreeClick writes a box's current state back when it is clicked,
 * matching the clicked preference by key without regard to case, then hands the click on to the
 * base class.
 */
package com.quarilio.terrorist;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity extends PreferenceActivity {
	private final static String TAG = "SettingActivity";
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
                
        // The cast needs the settings resource to declare a checkbox under this key; otherwise
        // findPreference gives no usable checkbox here.
        CheckBoxPreference cb_ring = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cb_ring.setChecked(AppPreference.getIsRingWP());		
		
		CheckBoxPreference cb_viberate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cb_viberate.setChecked(AppPreference.getIsVibrateRing());
		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey= preference.getKey();
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			AppPreference.putIsRingWP(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_ring");
		 } else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			 AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
