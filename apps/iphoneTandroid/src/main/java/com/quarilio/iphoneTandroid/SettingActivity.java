/*
 * Shows the settings screen from the settings XML, fills the ring and vibrate check boxes from
 * AppPreference when created, and copies each box's checked state back to AppPreference when it is
 * clicked, so AppPreference stays the store the rest of the app reads.
 */
package com.quarilio.iphoneTandroid;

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
		
		// set check box preference value
		CheckBoxPreference cbRing = (CheckBoxPreference)this.findPreference(getString(R.string.key_cb_ring));
		// The stored values, not any defaults in the XML, decide what the boxes show when the
		// screen opens.
		cbRing.setChecked(AppPreference.getIsRingWP());
		
		// set check box preference value
		CheckBoxPreference cbVibrate = (CheckBoxPreference)this.findPreference(getString(R.string.key_cb_vibrate));
		cbVibrate.setChecked(AppPreference.getIsVibrateRing());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		final String strKey = preference.getKey();
		// Keys are matched ignoring case; any other preference is only passed on to the
		// superclass.
		if ( strKey.equalsIgnoreCase(getString(R.string.key_cb_ring)) ) 
		{
			AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_ring");
		}
		else if ( strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate)) )
		{
			AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference); 
	}
}
