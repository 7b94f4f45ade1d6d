/*
 * Shows a preference screen built from the settings XML and keeps its ring and vibrate check boxes
 * in step with values stored through AppPreference. onCreate loads the stored values into the
 * boxes, and each click on either box writes that box's new checked state back.
 */
package com.quarilio.sunriseSunset;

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
		
		CheckBoxPreference cb_ring = (CheckBoxPreference)findPreference(getString(R.string.key_cb_ring));
		cb_ring.setChecked(AppPreference.getIsRingWP());
		
		CheckBoxPreference cb_viberate = (CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
		cb_viberate.setChecked(AppPreference.getIsVibrateRing());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen pre,
			Preference preference) {

		String strKey = preference.getKey();

		// Keys are matched without regard to case. Clicks on any other preference change nothing
		// here and go straight to the default handling.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			AppPreference.putIsRingWP(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_ring");
		} else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(pre, preference);
	}
}
