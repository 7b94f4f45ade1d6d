/*
 * Shows a preference screen loaded from the settings XML and keeps its ring and vibrate checkboxes
 * in step with the flags held by AppPreference. onCreate copies the stored flags into the
 * checkboxes, and each click on either checkbox writes its new checked state back.
 */
package com.quarilio.Funny;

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
		   //返回字符串资源对应的字符串值
		CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        cbRing.setChecked( AppPreference.getIsRingWP() );
        CheckBoxPreference cbVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
        cbVibrate.setChecked( AppPreference.getIsVibrateRing() );
	}

	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String strKey = preference.getKey();
		// Keys are matched case-insensitively against the string resources; a click on any other
		// preference writes nothing and is only passed to the superclass.
		if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			AppPreference.putIsRingWP( ((CheckBoxPreference) preference).isChecked() );
			Log.i(TAG, "cb_ring");
		}
		else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			AppPreference.putIsVibrateRing( ((CheckBoxPreference) preference).isChecked() );
			Log.i(TAG, "cb_viberate");
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	
}
