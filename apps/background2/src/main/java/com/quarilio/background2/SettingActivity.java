/*
 * Shows a preference screen built from the settings XML with ring and vibrate checkboxes, and
 * keeps them in step with AppPreference. onCreate copies the stored flags into the checkboxes, and
 * each click writes the checkbox's new state back.
 */
package com.quarilio.background2;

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
		
		//ring
		CheckBoxPreference cb = (CheckBoxPreference)findPreference(getString(R.string.key_cb_ring));
		// The checkbox is set from AppPreference here, so the screen shows the stored value
		// whatever default the XML gives.
		cb.setChecked(AppPreference.getIsRingWP());
		
		//vibrate
		cb = (CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
		cb.setChecked(AppPreference.getIsVibrateRing());
		
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		String strKey = preference.getKey();
		// Keys are matched case-insensitively against the string resources. A checkbox has already
		// toggled itself before this callback runs, so isChecked gives the new value. Keys
		// matching neither are only passed on to the superclass.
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
