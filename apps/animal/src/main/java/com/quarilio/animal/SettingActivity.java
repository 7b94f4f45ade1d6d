/*
 * Shows the preference screen built from the settings XML, sets the ring and vibrate check boxes
 * from AppPreference when created, and writes each box's new checked state back to AppPreference
 * when it is clicked. Both places look up the keys through string resources, so those resources
 * must match the keys in the XML.
 */
package com.quarilio.animal;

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

		// 设置音频文件铃声
		CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cbRing.setChecked(AppPreference.getIsRingWP());
		// 设置震动
		CheckBoxPreference cbVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cbVibrate.setChecked(AppPreference.getIsVibrateRing());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey = preference.getKey();
		// By the time this callback runs, the clicked CheckBoxPreference has already toggled, so
		// isChecked() returns the value to store.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			AppPreference
					.putIsRingWP(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_ring");
		} else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			AppPreference
					.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}

		// Handing on to the superclass keeps the default handling of the click.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
