/*
 * Shows a two-tab screen, local ringtones first and the ringtone library second, each tab hosting
 * its own activity. It adds an options menu with two actions. Share offers the app's store link by
 * SMS, by email or through the browser's share helper. Unset ringtone asks for vibrate or silent
 * and applies it to the ringer. The static iChoice holds the picked row between the list click and
 * the OK click.
 */
package com.quarilio.terrorist.ring;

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

import com.quarilio.terrorist.R;

public class RingTab extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}
	
	private void initTab() {
		TabHost tabHost = getTabHost();
		
		// The first tab added is the one shown when the screen opens; the tag strings only
		// identify each tab inside the TabHost.
		Intent localRingIntent = new Intent(this, RingdroidActivity.class);
		tabHost.addTab(tabHost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
						getResources().getDrawable(R.drawable.albumring))
				.setContent(localRingIntent));
		
		Intent ring = new Intent(this, RingLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib))
				.setContent(ring));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items use group 0 and order 0, so they are listed in the order they are added.
		menu.add(0, MENU_SHARE, 0, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring)
            .setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * These ids are the case labels in onOptionsItemSelected, so each must stay distinct and
	 * constant.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	
	// option selected in the unset-ringtone dialog
	private static int iChoice;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Indices follow the order of entries in R.array.select_share_methods;
							// an index without a case does nothing.
							switch (which) {
							case 0: // sms
								Intent smsIntent = new Intent(
										Intent.ACTION_VIEW);
								// The link is rebuilt from getPackageName(), so it always names
								// the running package.
								smsIntent.putExtra("sms_body",
										"http://market.android.com/details?id=" + getPackageName());
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;
							case 1: // email
								Intent mailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								mailIntent.setType("text/plain");
								mailIntent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(R.string.txt_mailsubject));
								mailIntent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										"http://market.android.com/details?id=" + getPackageName());
								// Wrapping in a chooser lets the user pick the mail app instead of
								// relying on a default.
								startActivity(Intent.createChooser(mailIntent,
										getResources().getString(R.string.txt_choice)));
								break;
							case 2: // send link
								Browser.sendString(RingTab.this,
										"http://market.android.com/details?id=" + getPackageName());
								break;
							}
						}
					});
			builder.create().show();
			break;
			
		case MENU_UNSET_RINGTONE:
			// the dialog opens with the first option checked
			iChoice = 0;
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.type_notification)
					.setTitle(getResources().getString(R.string.alertdialog_select));
			// The preselected index 0 must match the reset of iChoice above, or OK would act on a
			// row the user never saw checked.
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// This only records the row; nothing changes until OK is pressed.
							iChoice = item;
						}
					});
			dialogbuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							// Index 0 sets vibrate and index 1 silent; any other index leaves the
							// ringer mode unchanged.
							switch (iChoice) {
							case 0:
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;
							case 1:
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							}
						}
					});
			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						// The empty handler just lets the button close the dialog with no change.
						public void onClick(DialogInterface dialog, int item) {
						}
					});
			dialogbuilder.create().show();
			break;
			
		}
		// Both handled cases still return the superclass result rather than true.
		return super.onOptionsItemSelected(item);
	}
	
}
