/*
 * Shows the settings screen from R.xml.settings and keeps its ring and vibrate checkboxes in step
 * with AppPreference. Stored values are loaded into the boxes in onCreate, and each box writes its
 * new value back when it is clicked.
 */
package com.quarilio.waterfall;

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
        
        // The casts assume both keys name CheckBoxPreference items in the XML. The values stored
        // in AppPreference then replace whatever state the boxes showed after inflation.
        CheckBoxPreference cbRing = (CheckBoxPreference)findPreference(getString(R.string.key_cb_ring));
        cbRing.setChecked(AppPreference.getIsRingWP());
        
        CheckBoxPreference cbVibrate = (CheckBoxPreference)findPreference(getString(R.string.key_cb_vibrate));
        cbVibrate.setChecked(AppPreference.getIsVibrateRing());
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
    		 Preference preference) {
    		
    		// By the time this callback runs, the clicked checkbox has already toggled, so
    		// isChecked returns the value to store. Keys are compared ignoring case, and any other
    		// preference goes straight to the superclass.
    		String strKey = preference.getKey();
    		
    		if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))){
    			CheckBoxPreference cbRing = (CheckBoxPreference)preference;
    			AppPreference.putIsRingWP(cbRing.isChecked());
    			Log.i(TAG, "cb_ring");
    		}else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))){
    			CheckBoxPreference cbViberate = (CheckBoxPreference)preference;
    			AppPreference.putIsVibrateRing(cbViberate.isChecked());
    			Log.i(TAG, "cb_viberate");
    		}
    		
    		return super.onPreferenceTreeClick(preferenceScreen, preference);
    	}
    
}
