/*
 * Shows the settings screen loaded from R.xml.settings and keeps its ring and vibrate checkboxes
 * in step with AppPreference. onCreate copies the stored values into the boxes, and
 * onPreferenceTreeClick writes a box's state back each time it is clicked.
 */
package com.quarilio.SMS;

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
    // The casts assume both keys name CheckBoxPreference entries in R.xml.settings.
    CheckBoxPreference cbRing = (CheckBoxPreference) findPreference(getString(R.string.key_cb_ring));
    cbRing.setChecked(AppPreference.getIsRingWP());

    CheckBoxPreference cbVibrate = (CheckBoxPreference) findPreference(getString(R.string.key_cb_vibrate));
    cbVibrate.setChecked(AppPreference.getIsVibrateRing());
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    String strKey = preference.getKey();
    // Keys are compared ignoring case; clicks on any other preference go straight to the
    // superclass unchanged.
    if (strKey.equalsIgnoreCase(getString(R.string.key_cb_ring))) {
      // A CheckBoxPreference toggles itself before this callback runs, so isChecked already holds
      // the new value that gets stored.
      AppPreference.putIsRingWP(((CheckBoxPreference) preference).isChecked());
      Log.i(TAG, "cb_ring");
    } else if (strKey.equalsIgnoreCase(getString(R.string.key_cb_vibrate))) {
      AppPreference.putIsVibrateRing(((CheckBoxPreference) preference).isChecked());
      Log.i(TAG, "cb_viberate");
    }
    return super.onPreferenceTreeClick(preferenceScreen, preference);
  }

}
