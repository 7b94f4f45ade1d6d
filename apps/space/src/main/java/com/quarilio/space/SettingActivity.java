/*
 * Shows a preference screen with a ring check box and a vibrate check box, kept in step with
 * AppPreference: onCreate sets each box from the stored value, and onPreferenceTreeClick writes
 * the box's new state back when it is clicked.
 */
package com.quarilio.space;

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

		// Both keys must name CheckBoxPreference entries in R.xml.settings, otherwise
		// findPreference gives null or the cast throws.
		CheckBoxPreference cb_ring = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cb_ring.setChecked(AppPreference.getIsRingWP());

		CheckBoxPreference cb_vibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cb_vibrate.setChecked(AppPreference.getIsVibrateRing());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey = preference.getKey();
		// Keys are compared ignoring case, and any other preference goes only to the superclass
		// call.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			AppPreference.putIsRingWP(((CheckBoxPreference) preference)
					.isChecked());
			Log.i(TAG, "cb_ring");
		} else if (strKey
				.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			AppPreference.putIsVibrateRing(((CheckBoxPreference) preference)
					.isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
