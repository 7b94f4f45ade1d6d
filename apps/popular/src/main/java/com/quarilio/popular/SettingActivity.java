/*
 * Shows the settings screen built from the settings XML and keeps its ring and vibrate checkboxes
 * in step with AppPreference. onCreate copies the stored flags into the checkboxes, and
 * onPreferenceTreeClick writes a checkbox's new state back to AppPreference after each click.
 */
package com.quarilio.popular;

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
		CheckBoxPreference cb = null;
		// The stored AppPreference values replace whatever checked state the preference framework
		// loaded for these keys.
		cb =  (CheckBoxPreference) findPreference(this.getString(R.string.key_cb_ring));
		cb.setChecked(AppPreference.getIsRingWP());
		cb =  (CheckBoxPreference) findPreference(this.getString(R.string.key_cb_vibrate));
		cb.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override  
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
		String strKey = preference.getKey();
		// Keys are matched case-insensitively against the string resources. The checkbox has
		// already toggled when this runs, so isChecked() gives the new state.
		if (strKey.equalsIgnoreCase(this.getString(R.string.key_cb_ring))){
			AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_ring");
		} else if (strKey.equalsIgnoreCase(this.getString(R.string.key_cb_vibrate))) {
			AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		// Calling super keeps the framework's default click handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
