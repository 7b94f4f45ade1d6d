/*
 * Shows the settings screen defined in the settings XML resource and keeps its two checkboxes in
 * step with the ring and vibrate flags stored through AppPreference. onCreate copies the stored
 * flags into the boxes. onPreferenceTreeClick writes a clicked box's state back, matching its key
 * against the string resources without regard to case. The casts assume both keys name
 * CheckBoxPreference entries in that XML.
 */
package com.quarilio.DJ;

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
       
       CheckBoxPreference cbRing = (CheckBoxPreference)(findPreference(getString(R.string.key_cb_ring)));
       cbRing.setChecked(AppPreference.getIsRingWP());
       
       CheckBoxPreference cbVibrate = (CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
       cbVibrate.setChecked(AppPreference.getIsVibrateRing());       
   }   
   
   @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	   String strKey= preference.getKey(); 
	   // The framework toggles a checkbox before this callback runs, so isChecked already holds
	   // the value the user just chose.
	   if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
		   CheckBoxPreference cbRing = (CheckBoxPreference)preference;
		   AppPreference.putIsRingWP(cbRing.isChecked());	
		   
		   Log.i(TAG, "cb_ring");
	   }else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
		   CheckBoxPreference cbVibrate = (CheckBoxPreference)preference;
		   AppPreference.putIsVibrateRing(cbVibrate.isChecked());

		   Log.i(TAG, "cb_viberate");
	   }	   
       
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
