/*
 * Shows a settings screen with two checkboxes, fills them from AppPreference when it opens, and
 * writes each box's checked state back to AppPreference when that box is clicked.
 */
package com.quarilio.background1;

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
		
		// The stored AppPreference values replace whatever the XML would show, so both boxes open
		// in the state AppPreference holds.
		CheckBoxPreference cb_ring =(CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cb_ring.setChecked(AppPreference.getIsRingWP());
		CheckBoxPreference cb_vibrate=(CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cb_vibrate.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference) {
		final String key = preference.getKey();
		// Keys are matched case-insensitively against the string resources. Any other preference
		// gets the default handling below and nothing is saved.
		if(key.equalsIgnoreCase(getString(R.string.key_cb_ring)))
		{
			CheckBoxPreference cb_ring =(CheckBoxPreference)preference;
			AppPreference.putIsRingWP(cb_ring.isChecked());
			Log.i(TAG,"cb_ring");
		}
		else if(key.equalsIgnoreCase(getString(R.string.key_cb_vibrate)))
		{
			CheckBoxPreference cb_vibrate=(CheckBoxPreference)preference;
			AppPreference.putIsVibrateRing(cb_vibrate.isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
