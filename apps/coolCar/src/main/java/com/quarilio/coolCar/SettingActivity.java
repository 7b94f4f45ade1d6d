/*
 * Shows a settings screen with two checkboxes, fills their checked state from AppPreference on
 * creation, and writes each checkbox's state back to AppPreference when it is clicked.
 */
package com.quarilio.coolCar;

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

		// Both keys must name CheckBoxPreference entries in the loaded settings XML, because the
		// result is cast and used without a null check.
		CheckBoxPreference	cb = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		boolean bRing = AppPreference.getIsRingWP();
		cb.setChecked(bRing);
		
		cb = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		bRing = AppPreference.getIsVibrateRing();
		cb.setChecked(bRing);
	}
	
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String strKey = preference.getKey();
		// Keys are compared ignoring case. The clicked checkbox has already toggled by now, so
		// isChecked() gives the new state to store.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			CheckBoxPreference cb = (CheckBoxPreference)preference;
			AppPreference.putIsRingWP(cb.isChecked());
			Log.i(TAG, "cb_ring");
		} else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			CheckBoxPreference cb = (CheckBoxPreference)preference;
			AppPreference.putIsVibrateRing(cb.isChecked());
			Log.i(TAG, "cb_viberate");
		}
		// The super call still runs for every click, including the two handled above.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
