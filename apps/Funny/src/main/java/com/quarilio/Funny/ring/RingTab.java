/*
 * Builds a two-tab screen that hosts RingdroidActivity and RingLibrary as separate activities, and
 * adds an options menu with two actions. The share action offers three ways to send a market link
 * built from the package name. The other action opens a single-choice dialog that switches the
 * ringer mode. The static iChoice carries the tapped row from the list listener to the OK handler.
 */
package com.quarilio.Funny.ring;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.quarilio.Funny.R;

public class RingTab extends TabActivity {

	/**
	 * These are final with constant initializers, so they count as constant expressions, which the
	 * switch case labels in onOptionsItemSelected require.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	/**
	 * Static, so the last radio pick is shared by every instance and survives the dialog closing.
	 * It is reset to 0 each time the dialog opens, matching the pre-checked row.
	 */
	private static int iChoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}

	private void initTab() {

		// Each tab's content is an Intent, so each tab runs its own activity inside this host
		// rather than a view owned by this class.
		TabHost th = getTabHost();

		Intent intentLocal = new Intent(this, RingdroidActivity.class);
		// The tag string identifies the tab within the host. The indicator pairs a localized label
		// with an icon.
		TabSpec tsLocal = th
				.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
						getResources().getDrawable(R.drawable.albumring))
				.setContent(intentLocal);
		th.addTab(tsLocal);

		Intent intentLib = new Intent(this, RingLibrary.class);
		TabSpec tsLib = th
				.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib))
				.setContent(intentLib);
		th.addTab(tsLib);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(
				R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE: {
			AlertDialog.Builder selectmenu = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			selectmenu.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row of R.array.select_share_methods. The order
							// of that array must stay SMS, send chooser, then Browser link, or the
							// wrong action fires.
							switch (which) {
							case 0: {
								// ACTION_VIEW with the mms-sms directory type opens the messaging
								// composer, prefilled from the sms_body extra.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra(
										"sms_body",
										"http://market.android.com/details?id="
												+ getPackageName());
								intent.setType("vnd.android-dir/mms-sms");
								startActivity(intent);
							}
								break;
							case 1: {
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												getResources()
														.getString(
																R.string.txt_mailsubject));
								sendIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												"http://market.android.com/details?id="
														+ getPackageName());
								// Wrapping the intent in a chooser shows a picker titled with
								// txt_choice every time instead of a remembered default app.
								startActivity(Intent.createChooser(
										sendIntent,
										getResources().getString(
												R.string.txt_choice)));
							}
								break;
							case 2: {
								Browser.sendString(
										RingTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
							}
								break;
							default:
								break;
							}
						}
					});
			selectmenu.create().show();
		}
			break;
		case MENU_UNSET_RINGTONE: {
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(
					RingTab.this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));
			iChoice = 0;
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,
					0, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only records the tapped row. Nothing changes until OK is pressed.
							iChoice = which;
						}
					});
			dialogbuilder.setPositiveButton(R.string.btn_ok,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
							// Row 0 maps to vibrate and row 1 to silent. For example, if the user
							// taps row 1 and then OK, the phone goes silent. Any other index
							// leaves the ringer mode unchanged.
							switch (iChoice) {
							case 0:
								mAudioManager
										.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;
							case 1:
								mAudioManager
										.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							}
						}
					});
			// The empty listener just lets the button dismiss the dialog. iChoice keeps the last
			// tapped row, but it is reset when the dialog next opens.
			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			dialogbuilder.create().show();
		}
			break;
		default:
			break;
		}
		// Both handled cases still fall through to the base class, so the returned value comes
		// from super rather than signalling that the item was consumed here.
		return super.onOptionsItemSelected(item);
	}
}
