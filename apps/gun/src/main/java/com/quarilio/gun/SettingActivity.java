/*
 * Shows the settings screen from an XML resource and keeps two check boxes in step with flags
 * stored through AppPreference. On creation each box is set from its stored flag, and on each
 * click the box's checked state is written back.
 */
package com.quarilio.gun;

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

		CheckBoxPreference cb_ring = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cb_ring.setChecked(AppPreference.getIsRingWP());

		CheckBoxPreference cb_vibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cb_vibrate.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String strKey = preference.getKey();
		// Keys are matched without regard to case, and any other preference falls through with
		// nothing stored.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			// The value stored is whatever isChecked reports when the click reaches this method.
			AppPreference.putIsRingWP(cb.isChecked());
			Log.i(TAG, "cb_ring");
		} else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			CheckBoxPreference cb = (CheckBoxPreference) preference;
			AppPreference.putIsVibrateRing(cb.isChecked());
			Log.i(TAG, "cb_viberate");
		}
		// Every click is still passed on, so the base class keeps its own handling, such as
		// opening nested screens.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
