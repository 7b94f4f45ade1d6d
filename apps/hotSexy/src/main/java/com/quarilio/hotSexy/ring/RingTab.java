/*
 * Builds a two-tab screen whose first tab hosts RingdroidActivity and second hosts RingLibrary,
 * and adds an options menu with two entries. The share entry opens a list dialog whose row index
 * picks SMS, mail or a browser share of a web address built from the package name. The second
 * entry opens a single-choice dialog; the tapped row is kept in the static iChoice and read when
 * OK is pressed to switch the phone's ringer mode to vibrate or silent.
 */
package com.quarilio.hotSexy.ring;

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

import com.quarilio.hotSexy.R;

public class RingTab extends TabActivity {
	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these same values, so they
	 * must stay distinct.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}

	private void initTab() {
		TabHost tabHost = getTabHost();

		// Each tab hosts a full activity started from its intent; the tag strings given to
		// newTabSpec identify the tabs inside the TabHost.
		Intent local_wallpaper = new Intent(this, RingdroidActivity.class);
		tabHost.addTab(tabHost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
								getResources().getDrawable(R.drawable.albumring))
				.setContent(local_wallpaper));

		Intent wallpaper_library = new Intent(this, RingLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
								getResources().getDrawable(R.drawable.ringlib))
				.setContent(wallpaper_library));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(
		R.drawable.ic_menu_mute);
		// The items are added before delegating, and the superclass result decides whether the
		// menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the row index in the select_share_methods array, so the
							// array order must match these cases: 0 is SMS, 1 is mail, 2 is the
							// browser share; any other index does nothing.
							switch (which) {
							case 0: {
								Intent smsIntent = new Intent(
										"android.intent.action.VIEW");
								String strBody = "http://market.android.com/details?id="
										+ getPackageName();
								smsIntent.putExtra("sms_body", strBody);
								// The mms-sms type together with the sms_body extra lets a
								// messaging app open with the text already filled in.
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
							}
								break;
							case 1: {
								Intent mailIntent = new Intent(
										"android.intent.action.SEND");
								mailIntent.setType("text/plain");
								mailIntent.putExtra("android.intent.extra.SUBJECT",
										getResources().getString(
												R.string.txt_mailsubject));
								String strBody = "http://market.android.com/details?id="
										+ getPackageName();
								mailIntent.putExtra("android.intent.extra.TEXT",
										strBody);
								// Wrapping the intent in a chooser lets the user pick among the
								// apps that accept a plain-text SEND.
								startActivity(Intent.createChooser(mailIntent,
										getResources().getString(
												R.string.txt_choice)));
							}
								break;
							case 2: {
								String strBody = "http://market.android.com/details?id="
										+ getPackageName();
								Browser.sendString(RingTab.this, strBody);
							}
								break;
							}
						}
					});
			builder.create().show();
		}
			break;
			
			
		case MENU_UNSET_RINGTONE: {
			
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));
			iChoice = 0;
			// The list opens with index 0 checked, matching the reset of iChoice above, so
			// pressing OK without tapping a row still applies choice 0.
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,
					0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							iChoice = whichButton;
						}
					});
			dialogbuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

							// iChoice indexes select_unset_ringtone: 0 sets vibrate, 1 sets
							// silent, and any other value leaves the ringer mode unchanged.
							switch (iChoice) {
							case 0:// 震动
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

								break;
							case 1:// 静音
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_SILENT);

								break;
							}
						}
					});
			// Cancel has an empty listener, so the dialog just closes and iChoice keeps the last
			// tapped row until the next opening resets it.
			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			dialogbuilder.create().show();	
		}
			break;
		}
		// Both handled items still reach the superclass, and its result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, so it is shared by every instance; reset to 0 when the dialog opens and changed by
	 * the row listener.
	 */
	private static int iChoice = 0;
	
}
