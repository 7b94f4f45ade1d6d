/*
 * Shows the settings screen and keeps its two checkboxes in step with AppPreference. onCreate
 * loads R.xml.settings and sets the ring and vibrate boxes from the stored values. Each click on
 * either box writes its new checked state back.
 */
package com.quarilio.love;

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
		
		// The casts need both keys to name CheckBoxPreference entries in R.xml.settings, which
		// must already be loaded.
		CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cbRing.setChecked(AppPreference.getIsRingWP());
		CheckBoxPreference cbVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cbVibrate.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String strKey = preference.getKey();
		// Keys are compared ignoring case. Clicks on any other preference go only to the
		// superclass.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_ring");
		}
		else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
