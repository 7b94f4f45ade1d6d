/*
 * Shows the settings screen from R.xml.settings and keeps its ring and vibrate checkboxes in step
 * with flags held by AppPreference. onCreate loads the stored flags into the boxes, and each click
 * on either box writes its new checked state back.
 */
package com.quarilio.mostdownloaded;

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
        
        // Each box is set from AppPreference on every creation, so the shown state follows the
        // stored flag and not only the screen's own saved value.
        CheckBoxPreference cb = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
        cb.setChecked(AppPreference.getIsRingWP());
        
        cb = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
        cb.setChecked(AppPreference.getIsVibrateRing());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
    		final Preference preference) {
    	final String strKey = preference.getKey();
    	// Keys are compared ignoring case. By the time this runs the box already shows its new
    	// state, so isChecked is stored as is. Any other preference falls through to the default
    	// handling.
    	if(strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
    		AppPreference.putIsRingWP(((CheckBoxPreference)preference).isChecked());
    		Log.i(TAG, "cb_ring");    		
    	} else if(strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
    		AppPreference.putIsVibrateRing(((CheckBoxPreference)preference).isChecked());
    		Log.i(TAG, "cb_viberate");
    	}
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
