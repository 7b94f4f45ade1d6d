/*
 * Shows two tabs, each running its own activity from an intent, and adds a two-item options menu.
 * One item opens a single-choice dialog whose OK button sets the ringer to vibrate or silent. The
 * other lists three ways to send a market link built from the package name: SMS, a send chooser,
 * or the browser's share helper. The choice list and the OK button share the static iChoice field.
 */
package com.quarilio.baby.ring;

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

import com.quarilio.baby.R;

public class RingTab extends TabActivity {

	/**
	 * Reset when the dialog opens, written by the single-choice listener and read by the OK button. Row 0 maps to vibrate
	 * and row 1 to silent, and any other index changes nothing.
	 */
	private static int iChoice;
	/**
	 * These ids are given to menu.add and matched in onOptionsItemSelected, so they must stay
	 * distinct or a tap would run the wrong branch.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTab();
	}

	private void initTab() {

		// Tabs appear in the order they are added, so the local tab comes first, and each tab runs
		// the activity its intent names.
		TabHost tabhost = getTabHost();

		Intent intent_local = new Intent(this, RingdroidActivity.class);

		tabhost.addTab(tabhost
				.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
						getResources().getDrawable(R.drawable.albumring))
				.setContent(intent_local));

		Intent intent_down = new Intent(this, RingLibrary.class);

		tabhost.addTab(tabhost
				.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib))
				.setContent(intent_down));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items use group 0 and order 0, so they keep insertion order, with share first.
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(
				R.drawable.ic_menu_mute);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case MENU_UNSET_RINGTONE:

			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
					RingTab.this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));

			// Without this, a row picked in an earlier dialog would carry over even though row 0
			// is shown checked.
			iChoice = 0;
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,
					0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							iChoice = which;
						}
					});

			dialogbuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

							// iChoice keeps whatever row was last tapped in this dialog. It is
							// reset to 0 when the dialog opens, so accepting at once without
							// tapping a row uses row 0, the row shown checked.
							switch (iChoice) {
							case 0:
								am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;
							case 1:
								am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							}
						}
					});

			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						// The builder closes the dialog on any button click, so this empty handler
						// just leaves the ringer mode unchanged.
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			dialogbuilder.create().show();
			break;

		case MENU_SHARE:

			AlertDialog.Builder builder = new AlertDialog.Builder(RingTab.this)
					.setTitle(R.string.alertdialog_share);

			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							Intent sharemsgintent;

							// Any row past 2 matches no case and sends nothing. For a package
							// named p.q, each link ends in "?id=p.q".
							switch (which) {

							case 0:

								// ACTION_VIEW with the mms-sms type and the sms_body extra asks
								// for a message composer with the link filled in.
								sharemsgintent = new Intent(
										Intent.ACTION_VIEW);
								sharemsgintent.putExtra("sms_body",
										"http://market.android.com/details?id="
												+ getPackageName());
								sharemsgintent
										.setType("vnd.android-dir/mms-sms");
								startActivity(sharemsgintent);
								break;

							case 1:

								sharemsgintent = new Intent(Intent.ACTION_SEND);
								sharemsgintent.setType("text/plain");
								sharemsgintent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								sharemsgintent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												"http://market.android.com/details?id="
														+ getPackageName());
								// The chooser lists every app that accepts text/plain, and mail
								// apps also receive the subject.
								startActivity(Intent.createChooser(
										sharemsgintent,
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

			builder.create().show();
			break;
		}
		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}
}
