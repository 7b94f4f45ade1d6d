/*
 * Tabbed screen that hosts RingdroidActivity and RingLibrary as tab contents and adds an options
 * menu with two dialogs. One dialog sets the device ringer to vibrate or silent. The other shares
 * the app's market link by SMS, through a send chooser, or through Browser.sendString. The ringer
 * dialog keeps the radio choice in the static iChoice and reads it only when OK is pressed.
 */
package com.quarilio.space.ring;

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

import com.quarilio.space.R;

public class RingTab extends TabActivity{
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	/**
	 * Static, so all instances share it. It carries the chosen index from the single-choice
	 * listener to the OK handler.
	 */
	private static int iChoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}

	/**
	 * Tabs appear in insertion order, so LOCALRING is added first and becomes the initially
	 * current tab.
	 */
	private void initTab() {
		TabHost tabhost = getTabHost();

		Intent intent_localfile = new Intent(this, RingdroidActivity.class);
		tabhost.addTab(tabhost
				.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
						getResources().getDrawable(R.drawable.albumring))
				.setContent(intent_localfile));

		Intent intent_downloadfile = new Intent(this, RingLibrary.class);
		tabhost.addTab(tabhost
				.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib))
				.setContent(intent_downloadfile));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are the MENU_ constants that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		menu
				.add(Menu.NONE, MENU_UNSET_RINGTONE, Menu.NONE,
						R.string.menu_unset_ring).setIcon(
						R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_UNSET_RINGTONE:
			AlertDialog.Builder builder = new AlertDialog.Builder(RingTab.this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));
			iChoice = 0;
			// Index 0 is shown as checked, and iChoice is reset to match it.
			builder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// whichButton is the position in select_unset_ringtone; it is only
							// stored here and applied when OK is pressed.
							iChoice = whichButton;
						}
					});
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// return audiomanager instance
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

							// Index 0 maps to vibrate and 1 to silent; any other index leaves the
							// ringer mode unchanged. Pressing OK without touching the list keeps
							// iChoice at 0, so the ringer goes to vibrate.
							switch (iChoice) {
							case 0:
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;

							case 1:
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							default:
								break;
							}
						}
					});
			// Cancel only dismisses the dialog, and the stale iChoice does no harm because it is
			// reset each time the dialog is built.
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
			break;

		case MENU_SHARE:
			AlertDialog.Builder numberdialog = new AlertDialog.Builder(
					RingTab.this).setTitle(R.string.alertdialog_share);
			numberdialog.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// which is the position in select_share_methods: 0 opens SMS, 1 opens
							// a send chooser, and 2 calls Browser.sendString.
							switch (which) {
							case 0:
								Intent it = new Intent(Intent.ACTION_VIEW);
								// The link is built from getPackageName, so it always points at
								// the installed package's market page.
								it.putExtra(
										"sms_body",
										"http://market.android.com/details?id="
												+ getPackageName());
								it.setType("vnd.android-dir/mms-sms");
								startActivity(it);
								break;

							case 1:
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_SUBJECT, getResources()
										.getString(R.string.txt_mailsubject));
								i
										.putExtra(
												Intent.EXTRA_TEXT,
												"http://market.android.com/details?id="
														+ getPackageName());
								// createChooser lists every app that accepts ACTION_SEND with
								// text/plain.
								startActivity(Intent.createChooser(i,
										getResources().getString(
												R.string.txt_choice)));
								break;

							case 2:
								Browser.sendString(RingTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
								break;

							default:
								break;
							}
						}
					});
			numberdialog.create().show();
			break;
		}
		// Both handled cases fall through to the superclass result rather than returning true
		// themselves.
		return super.onOptionsItemSelected(item);
	}
}
