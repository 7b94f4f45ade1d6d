/*
 * Shows the settings screen from the settings XML resource and keeps the ring and vibrate check
 * boxes in step with AppPreference: on create the stored values are loaded into the boxes, and
 * each click on either box writes its state back.
 */
package com.quarilio.butterfly;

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
		// findPreference looks each box up by the key held in a string resource, and the stored
		// AppPreference value then replaces whatever state the XML gave the box.
		CheckBoxPreference cbRing=(CheckBoxPreference)findPreference(getString(R.string.key_cb_ring));
		cbRing.setChecked(AppPreference.getIsRingWP());
		CheckBoxPreference cbVibrate=(CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
		cbVibrate.setChecked(AppPreference.getIsVibrateRing());
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		final String strKey=preference.getKey();
		// Keys are compared ignoring case; any other preference goes straight to the superclass
		// without touching AppPreference.
		if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			final CheckBoxPreference ischeck=(CheckBoxPreference)preference;
			AppPreference.putIsRingWP(ischeck.isChecked());
			Log.i(TAG, "cb_ring");
		}else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			final CheckBoxPreference ischeck=(CheckBoxPreference)preference;
			AppPreference.putIsVibrateRing(ischeck.isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
}
