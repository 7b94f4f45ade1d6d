/*
 * Sets up a two-tab screen where each tab hosts its own activity, and adds an options menu with
 * two actions. Share offers a list of three ways to send a link built from this app's package
 * name. Unset ringtone opens a single-choice dialog and, on OK, switches the phone's ringer to
 * vibrate or silent. The static iChoice carries the tapped row from the choice listener to the OK
 * listener.
 */
package com.quarilio.racing.ring;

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

import com.quarilio.racing.R;

public class RingTab extends TabActivity {
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	/**
	 * Static, so all instances share it; it is set to 0 each time the ringer dialog opens, before
	 * any row can be tapped.
	 */
	private static int iChoice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}

	/**
	 * Tabs appear in the order they are added, so the local tab comes first and the library tab
	 * second.
	 */
	private void initTab() {
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		//本地電話錄製鈴聲(Ringdroid)
		intent = new Intent(this, RingdroidActivity.class);
		spec = tabHost
				.newTabSpec("LOCALRING")
				.setIndicator(
						getString(R.string.tab_ring_local),
						getResources().getDrawable(R.drawable.albumring))
				.setContent(intent);
		tabHost.addTab(spec);

		//網路鈴聲選擇
		intent = new Intent(this, RingLibrary.class);
		spec = tabHost
				.newTabSpec("RINGLIB")
				.setIndicator(
						getString(R.string.tab_ring_down),
						getResources()
								.getDrawable(R.drawable.ringlib))
				.setContent(intent);
		tabHost.addTab(spec);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  menu.add(0, MENU_SHARE, 0, R.string.menu_share)
		  		.setIcon(R.drawable.ic_menu_share);
		  menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring)
		  		.setIcon(R.drawable.ic_menu_mute);
		  
		  // Both items are added before calling the superclass, and its return value decides
		  // whether the menu is shown.
		  return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder dialogbuilder;

		switch (item.getItemId()) {
		case MENU_SHARE:
			dialogbuilder = new AlertDialog.Builder(RingTab.this)
					.setTitle(R.string.alertdialog_share);
			dialogbuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					// which is the index of the tapped row in select_share_methods. Rows 0, 1 and
					// 2 send the link by SMS, by e-mail through a chooser, or through the
					// platform's Browser.sendString helper. Any other index does nothing.
					switch (which) {
					case 0:
						Intent smsIntent = new Intent(
								Intent.ACTION_VIEW);
						smsIntent.putExtra("sms_body",
								"http://market.android.com/details?id="
										+ getPackageName());
						// This MIME type directs the view intent to the messaging app, which reads
						// the sms_body extra as the prefilled message text.
						smsIntent.setType("vnd.android-dir/mms-sms");
						startActivity(smsIntent);
						break;
					case 1:
						Intent mailIntent = new Intent(
								Intent.ACTION_SEND);
						mailIntent.setType("text/plain");
						mailIntent.putExtra(
								Intent.EXTRA_SUBJECT,
								getResources().getString(
										R.string.txt_mailsubject));
						mailIntent.putExtra(
								Intent.EXTRA_TEXT,
								"http://market.android.com/details?id="
										+ getPackageName());
						// Wrapping the send intent in a chooser lets the user pick any app that
						// accepts plain text.
						startActivity(Intent
								.createChooser(
										mailIntent,
										getResources()
												.getString(
														R.string.txt_choice)));
						break;
					case 2:
						String data = "http://market.android.com/details?id="
								+ getPackageName();
						Browser.sendString(RingTab.this, data);
						break;
					}
				}
			});
			dialogbuilder.create().show();
			break;
		case MENU_UNSET_RINGTONE:
			dialogbuilder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));
			iChoice = 0;
			// Pre-checking row 0 keeps the visible default in line with iChoice = 0.
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							iChoice = which;
						}
					});

			dialogbuilder
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

							// iChoice is reset when the dialog opens, so OK applies the row last
							// tapped in this dialog, or the pre-checked first row, vibrate.
							switch (iChoice) {
							// A value other than 0 or 1 leaves the ringer mode unchanged.
							case 0:
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;
							case 1:
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							}
						}
					});
			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							// Do nothing
						}
					});

			dialogbuilder.create().show();
			break;
		}
		// Handled items also fall through to the superclass, so the result is always whatever the
		// superclass returns.
		return super.onOptionsItemSelected(item);
	}
}
