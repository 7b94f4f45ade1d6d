/*
 * Shows the settings screen from an XML resource and keeps its two checkboxes, ring and vibrate,
 * in step with values stored through AppPreference. On creation each box is set from its stored
 * value, and each click on either box writes the box's new checked state back to storage.
 */
package com.quarilio.touchHeart;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity extends PreferenceActivity{
	
	private static final String TAG="SettingActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// Both preferences are looked up by keys held in string resources, and the casts need
		// those keys to name checkbox entries in the settings XML.
		CheckBoxPreference cbRing=(CheckBoxPreference)findPreference(getString(R.string.key_cb_ring));
		cbRing.setChecked(AppPreference.getIsRingWP());
		CheckBoxPreference cbVibrate=(CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
		cbVibrate.setChecked(AppPreference.getIsVibrateRing());
	}
	
	@Override
	public boolean 	onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
		String strKey=preference.getKey();
		// Keys are matched without regard to case; a click on any other preference changes no
		// stored value.
		if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
			boolean isRemindRing=((CheckBoxPreference)preference).isChecked();
			AppPreference.putIsRingWP(isRemindRing);
			Log.i(TAG,"cb_ring");
		}else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
			boolean isRemindVibrate=((CheckBoxPreference)preference).isChecked();
			AppPreference.putIsVibrateRing(isRemindVibrate);
			Log.i(TAG,"cb_viberate");
		}
		// Every click, matched or not, still goes on to the base class handler.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
