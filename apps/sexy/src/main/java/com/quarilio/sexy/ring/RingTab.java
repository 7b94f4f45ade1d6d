/*
 * Builds a two-tab screen whose tabs each host a whole activity, one for local ringtones and one
 * for a ringtone library, and adds an options menu. The menu can share a store link to this app by
 * message, email or browser, or switch the phone's ringer to vibrate or silent. The ringer
 * dialog's row taps go into a static field, and the OK handler later reads that field to pick the
 * mode.
 */
package com.quarilio.sexy.ring;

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

import com.quarilio.sexy.R;

public class RingTab extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}

	private void initTab() {
		TabHost tabHost = getTabHost();
		// Each tab's content is the activity its intent launches; the tag strings only need to
		// differ so the host can tell the tabs apart.
		Intent localRingIntent = new Intent(this, RingdroidActivity.class);
		tabHost.addTab(tabHost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local), 
						getResources().getDrawable(R.drawable.albumring))
				.setContent(localRingIntent));

		Intent ringLibIntent = new Intent(this, RingLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib))
				.setContent(ringLibIntent));
	}

	/**
	 * Holds the row last tapped in the unset dialog, reset to 0 when the dialog opens.
	 */
	private static int iChoice;
	/**
	 * Because these are final with constant initializers, they are compile-time constants and can
	 * serve as case labels in onOptionsItemSelected.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(
				R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu( menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aitem) {
		switch (aitem.getItemId()) {
		case MENU_UNSET_RINGTONE: {
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));
			iChoice = 0;
			// Row 0 starts out checked, and iChoice is reset to match it.
			dialogbuilder.setSingleChoiceItems(
					R.array.select_unset_ringtone, 0,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							// Only records the tapped row; the ringer mode is not touched until OK
							// is pressed.
							iChoice = which;
						}
					});
			dialogbuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							// Row 0 maps to vibrate and row 1 to silent; any other index leaves
							// the ringer mode as it was.
							switch (iChoice) {

							case 0: {
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							}
								break;
							case 1: {
								audioManager
										.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							}
								break;
							default:
								break;

							}// switch
						}
					});
			// The empty handler just lets the dialog close; iChoice keeps its value until the
			// dialog is opened again and resets it.
			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			dialogbuilder.create().show();
		}
			break;
		case MENU_SHARE: {
			AlertDialog shareResult;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each row index matches the order of select_share_methods: 0 is a
							// text message, 1 is email and 2 is the browser's share. Each option
							// sends the store link ending in this app's package name.
							switch (which) {
							case 0:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra(
										"sms_body",
										"http://market.android.com/details?id="
												+ getPackageName());
								// This MIME type routes the view intent to a messaging app, and
								// the sms_body extra fills in the message text.
								intent.setType("vnd.android-dir/mms-sms");
								startActivity(intent);
								break;
							case 1:
								Intent email = new Intent(
										android.content.Intent.ACTION_SEND);
								email.setType("text/plain");
								email.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								email.putExtra(
										android.content.Intent.EXTRA_TEXT,
										"http://market.android.com/details?id="
												+ getPackageName());
								// The chooser lets the user pick a mail app and shows txt_choice
								// as its title.
								startActivity(Intent.createChooser(
										email,
										getResources().getString(
												R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(
										RingTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
								break;
							}
						}
					});
			shareResult = builder.create();
			shareResult.show();
		}
			break;
		}
		// Both handled items still fall through to the superclass result rather than returning
		// true.
		return super.onOptionsItemSelected(aitem);
	}
}
