/*
 * Shows the settings screen from R.xml.settings and keeps its ring and vibrate check boxes in step
 * with the flags held by AppPreference. onCreate copies the stored flags into the boxes, and each
 * click on either box writes that box's new checked state back.
 */
package com.quarilio.hotSexy;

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
		
		// The cast needs the preference under this key to be a CheckBoxPreference; the stored flag
		// replaces whatever default the XML gives.
		CheckBoxPreference cbRing=(CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
		cbRing.setChecked(AppPreference.getIsRingWP());
		
		CheckBoxPreference cbVibrate=(CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
		cbVibrate.setChecked(AppPreference.getIsVibrateRing());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey=preference.getKey();
		// Keys match without regard to case, and clicks on any other preference store nothing.
		if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG,"cb_ring");
		}
		else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
			Log.i(TAG,"cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
