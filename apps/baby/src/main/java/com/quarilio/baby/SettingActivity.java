/*
 * Shows a settings screen with a ring checkbox and a vibrate checkbox, loaded from an XML
 * resource. On creation each box is set from the value held in AppPreference, and each click on
 * either box writes the box's checked state back to AppPreference, so the screen and the stored
 * values stay matched.
 */
package com.quarilio.baby;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity extends PreferenceActivity {
	final static private String TAG = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);
		CheckBoxPreference cb_ring = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cb_ring.setChecked(AppPreference.getIsRingWP());
		CheckBoxPreference cb_viberate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cb_viberate.setChecked(AppPreference.getIsVibrateRing());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey = preference.getKey();
		// Keys are matched against the string resources ignoring case; a click on any other
		// preference skips both branches and only reaches the superclass.
		if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
			AppPreference.putIsRingWP(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_ring");
		}else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
			AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
