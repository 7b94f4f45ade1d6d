/*
 * Shows the preference screen loaded from R.xml.settings and keeps its ring and vibrate checkboxes
 * in step with the values stored through AppPreference. onCreate copies the stored values into the
 * checkboxes, and onPreferenceTreeClick writes a checkbox's state back when it is clicked, then
 * hands the click to the default handling.
 */
package com.quarilio.popularWP;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.quarilio.utils.AppPreference;

public class SettingActivity   extends PreferenceActivity {  
    
    private static final String TAG = "SettingActivity";
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        addPreferencesFromResource(R.xml.settings);  
        
        // The cast requires the settings resource to declare this key as a CheckBoxPreference; the
        // stored value then replaces whatever state the XML gave it.
        CheckBoxPreference  mCheckRing = (CheckBoxPreference) this.findPreference(this.getString(R.string.key_cb_ring)); 
        mCheckRing.setChecked(AppPreference.getIsRingWP());
        
        CheckBoxPreference  mCheckVibrate = (CheckBoxPreference) this.findPreference(this.getString(R.string.key_cb_vibrate)); 
        mCheckVibrate.setChecked(AppPreference.getIsVibrateRing());
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
    	String  strKey = preference.getKey();
    	
    	// Keys are matched against the string resources ignoring case; clicks on any other
    	// preference are only passed to the superclass.
    	if(strKey.equalsIgnoreCase(this.getString(R.string.key_cb_ring)))
    	{
    		// The state read here is the one the checkbox has when the click reaches this
    		// callback.
    		AppPreference.putIsRingWP(((CheckBoxPreference) preference).isChecked());
    		Log.i(TAG, "cb_ring");
    	}
    	else if(strKey.equalsIgnoreCase(this.getString(R.string.key_cb_vibrate)))
    	{
    		AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
    		Log.i(TAG, "cb_viberate");
    	}
    	
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
