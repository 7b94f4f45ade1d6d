/*
 * Hosts two tabs, each running its own activity, and adds an options menu with a share entry and a
 * ringer entry. Share opens a list dialog whose tapped index MediaClickListener turns into an SMS
 * view, a send chooser or a Browser.sendString call, each carrying a link built from the package
 * name. The ringer entry opens a single-choice dialog: taps store the index in the static
 * ringerChoice, and OK reads it to set the ringer mode through AudioManager.
 */
package com.quarilio.hypnotize.ring;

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

import com.quarilio.hypnotize.R;

public class RingTab extends TabActivity {

	/**
	 * Item IDs 0 and 1; onOptionsItemSelected switches on these values to tell the two entries
	 * apart.
	 */
	private final int MENU_SHARE = Menu.NONE;
	private final int MENU_UNSET_RINGTONE = Menu.NONE + 1;

	/**
	 * Static, so it is shared by every instance; reset to 0 when the dialog opens, it then holds
	 * the last radio tap, which the OK handler reads.
	 */
	private static int ringerChoice = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initTab();
	}

	private void initTab() {
		TabHost tabhost = this.getTabHost();
		// Each tab's content is an Intent, so the tab runs that activity; the first tab added is
		// the one shown on start.
		Intent intent_local = new Intent(this, RingdroidActivity.class);
		tabhost.addTab(tabhost
				.newTabSpec("LOCALRING")
				.setIndicator(this.getString(R.string.tab_ring_local),
						this.getResources().getDrawable(R.drawable.albumring))
				.setContent(intent_local));

		Intent intent_lib = new Intent(this, RingLibrary.class);
		tabhost.addTab(tabhost
				.newTabSpec("RINGLIB")
				.setIndicator(this.getString(R.string.tab_ring_down),
						this.getResources().getDrawable(R.drawable.ringlib))
				.setContent(intent_lib));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_UNSET_RINGTONE, Menu.NONE, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods, new MediaClickListener());
			builder.create().show();
			break;
		case MENU_UNSET_RINGTONE:
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).setIcon(R.drawable.type_notification)
					.setTitle(this.getResources().getString(R.string.alertdialog_select));
			ringerChoice = 0;
			// Index 0 is shown checked, and ringerChoice is reset to match it.
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int choice) {
							ringerChoice = choice;
						}
					});
			dialogbuilder.setPositiveButton(R.string.btn_ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {

					// The service is looked up only when OK is pressed.
					AudioManager audiomanage = (AudioManager) RingTab.this.getSystemService(Context.AUDIO_SERVICE);
					// Index 0 maps to vibrate and 1 to silent; any other index hits default and
					// leaves the ringer mode unchanged.
					switch (ringerChoice) {
					case 0:
						// Vibrate Mode
						audiomanage.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						break;
					case 1:
						// Silent Mode
						audiomanage.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						break;
					default:
						break;
					}
				}
			});
			// Cancel only dismisses the dialog; ringerChoice keeps the last tap until the next
			// open resets it.
			dialogbuilder.setNegativeButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
				}
			});
			dialogbuilder.create().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inner class so it can call the enclosing activity's getPackageName and startActivity;
	 * position is the index tapped in select_share_methods.
	 */
	class MediaClickListener implements AlertDialog.OnClickListener {
		public void onClick(DialogInterface dialoginterface, int position) {
			switch (position) {
			case 0:
				// Index 0: a view intent with the SMS MIME type, with the link passed as the
				// sms_body extra.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
				smsIntent.setType("vnd.android-dir/mms-sms");
				startActivity(smsIntent);
				break;
			case 1:
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
				it.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
				// Wrapping in createChooser lets the user pick which app handles the plain-text
				// send.
				startActivity(Intent.createChooser(it, getResources().getString(R.string.txt_choice)));
				break;
			case 2:
				// Index 2 hands the same link string to Browser.sendString.
				Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
				break;
			default:
				break;
			}
		}
	}
}
