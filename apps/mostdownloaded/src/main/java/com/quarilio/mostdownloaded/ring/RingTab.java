/*
 * Shows a two-tab screen and an options menu for sharing the app link or silencing the ringer. One
 * tab hosts the local ringtone activity and the other the ringtone library. Share offers SMS,
 * email or browser sending of the app's market link. Unset ringtone opens a single-choice dialog
 * whose selection is stored in the static iChoice and applied only when OK is pressed.
 */
package com.quarilio.mostdownloaded.ring;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.quarilio.mostdownloaded.R;

public class RingTab extends TabActivity {
	
	/**
	 * Index into R.array.select_unset_ringtone, shared by the dialog's list listener and its OK
	 * listener: 0 means vibrate, 1 means silent, and any other value changes nothing.
	 */
	private static int iChoice;
	
	/**
	 * Menu item ids; being constant-initialized finals, they also serve as case labels in
	 * onOptionsItemSelected.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}
	
	private void initTab()
	{
		// Each tab runs its activity from the intent given as content, and each has its own tag
		// and indicator.
		TabHost tabHost = getTabHost();
		
		Intent intentRing = new Intent(this, RingdroidActivity.class);
		tabHost.addTab(tabHost.newTabSpec("LOCALRING")
                .setIndicator(getString(R.string.tab_ring_local), getResources().getDrawable(R.drawable.albumring))
                .setContent(intentRing));
		
		Intent intentRingLib = new Intent(this,RingLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down), getResources().getDrawable(R.drawable.ringlib))
				.setContent(intentRingLib));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(RingTab.this).setTitle(
					R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// The which index follows the order of R.array.select_share_methods, so that
					// array must list SMS, email and browser in that order.
					switch (which) {
					case 0:
						// Prefills the messaging app's body through the sms_body extra, with the
						// MIME type selecting the messaging handler.
						Intent intentSMS = new Intent(Intent.ACTION_VIEW);
						intentSMS.putExtra("sms_body", "http://market.android.com/details?id="
								+ getPackageName());
						intentSMS.setType("vnd.android-dir/mms-sms");
						startActivity(intentSMS);
						break;
					case 1:
						Intent intentEmail = new Intent(Intent.ACTION_SEND);
						intentEmail.setType("text/plain");
						intentEmail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
								R.string.txt_mailsubject));
						intentEmail.putExtra(Intent.EXTRA_TEXT,
								"http://market.android.com/details?id=" + getPackageName());
						// The chooser lets the user choose which app sends the email.
						startActivity(Intent.createChooser(intentEmail, getResources().getString(
								R.string.txt_choice)));
						break;
					case 2:
						Browser.sendString(RingTab.this, "http://market.android.com/details?id="
								+ getPackageName());
						break;
					default:
						break;
					}
				}
			});
			builder.create().show();
			break;
		case MENU_UNSET_RINGTONE:
			// The dialog opens with the first item checked, so the stored choice must match it
			iChoice = 0;
			AlertDialog.Builder builderTone = new AlertDialog.Builder(RingTab.this)
					.setIcon(R.drawable.type_notification).setTitle(
							getResources().getString(R.string.alertdialog_select));
			builderTone.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog,int which) {
							// Only records the tapped row; the ringer changes only on OK.
							iChoice=which;
						}
					});
			builderTone.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					// For example, tapping the second row and then OK gives iChoice 1, so the
					// ringer goes silent; pressing OK without tapping keeps 0, so it vibrates.
					switch (iChoice) {
					case 0:
						mgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						break;
					case 1:
						mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						break;
					default:
						break;
					}
				}
			});
			builderTone.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				
				// Cancel just dismisses the dialog, leaving the ringer mode unchanged.
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builderTone.create().show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
