/*
 * Shows the settings screen from R.xml.settings, sets its ring and vibrate checkboxes from the
 * values held in AppPreference, and writes each checkbox's new state back to AppPreference when it
 * is clicked.
 */
package com.quarilio.Iphone;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity extends PreferenceActivity
{
	private static final String TAG = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings);
		
		// Each creation reloads the checked state from AppPreference.
		CheckBoxPreference cb_ringWP = (CheckBoxPreference)findPreference(getString(R.string.key_cb_ring));
		cb_ringWP.setChecked(AppPreference.getIsRingWP());
		
		CheckBoxPreference cb_vibrate =(CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
		cb_vibrate.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		String strKey = preference.getKey();
		// Keys are matched case-insensitively. By the time this callback runs the checkbox has
		// already toggled, so isChecked gives the new value. Other preferences fall through to the
		// superclass unchanged.
		if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring)))
		{
			AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_ring");
		}
		else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate)))
		{
			AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
