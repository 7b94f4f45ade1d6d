/*
 * Shows the settings screen from an XML resource and keeps its ring and vibrate check boxes in
 * step with values stored through AppPreference. onCreate loads the stored values into the boxes,
 * and each click writes that box's new state back before the default handling runs.
 */
package com.quarilio.Tattoo;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity extends PreferenceActivity{
	private static final String TAG = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// The cast assumes the settings XML declares this key as a CheckBoxPreference.
		CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cbRing.setChecked(AppPreference.getIsRingWP());
		
		CheckBoxPreference cbVerbirate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cbVerbirate.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey = preference.getKey();
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			// By the time this callback runs, the check box has already toggled itself, so
			// isChecked returns the state the user just chose.
			AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_ring");
		}else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		
		// Clicks on other keys are not stored here and only get the default handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
}
