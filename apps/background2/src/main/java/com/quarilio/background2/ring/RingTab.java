/*
 * Shows a tab host with two tabs, RingdroidActivity and RingLibrary, each started from its own
 * Intent, and adds an options menu with two actions. Share lists three ways to send the app's
 * store link. The other item sets the phone's ringer mode after a single-choice dialog. The static
 * iChoice carries the chosen row from the list listener to the OK listener.
 */
package com.quarilio.background2.ring;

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
import android.widget.TabHost.TabSpec;

import com.quarilio.background2.R;

public class RingTab extends TabActivity{
	/**
	 * A private final int with a constant initializer is a compile-time constant, which lets these
	 * ids serve as case labels in onOptionsItemSelected.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	/* 保存设置静音选择的index */
	private static int iChoice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}

	private void initTab(){
		TabHost tabhost = getTabHost();
		// Each tab's content is an Intent, so the tab host starts and hosts that activity itself.
		Intent localintent = new Intent(this, RingdroidActivity.class);
		TabSpec localtabspec = tabhost.newTabSpec("LOCALRING")
					.setIndicator(this.getString(R.string.tab_ring_local),this.getResources()
					.getDrawable(R.drawable.albumring)).setContent(localintent);
		tabhost.addTab(localtabspec);
		Intent downintent = new Intent(this, RingLibrary.class);
		TabSpec downtabspec = tabhost.newTabSpec("RINGLIB")
					.setIndicator(this.getString(R.string.tab_ring_down),this.getResources()
					.getDrawable(R.drawable.ringlib)).setContent(downintent);
		tabhost.addTab(downtabspec);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			alertbuilder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the row position in R.array.select_share_methods, so the array
					// order must match these cases: 0 SMS, 1 email chooser, 2 browser sendString.
					// Any other index does nothing.
					switch(which){
					case 0:{
							Intent intent = new Intent(Intent.ACTION_VIEW);    
							// sms_body pre-fills the message text with a link built from this
							// app's package name.
							intent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());    
							intent.setType("vnd.android-dir/mms-sms");    
							startActivity(intent);
						}
				;break;
					case 1:	{
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));
							intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
							// The chooser lets the user pick any app that accepts ACTION_SEND with
							// text/plain.
							startActivity(Intent.createChooser(intent,getResources().getString(R.string.txt_choice)));
					    }
				;break;
					case 2:	{
							Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
						}
				;break;
				}
				}
			});
			alertbuilder.create().show();
			break;
		case MENU_UNSET_RINGTONE:
				// the dialog opens with the first item checked
				iChoice = 0;
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
								.setIcon(R.drawable.type_notification)
								.setTitle(getResources().getString(R.string.alertdialog_select));
				dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only records the checked row. Nothing changes until OK is pressed, so a
						// selection followed by Cancel has no effect.
						iChoice = which;
					}
				});
				dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            	AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		            	// Picking the second row gives which = 1, then iChoice = 1, which sets
		            	// RINGER_MODE_SILENT. Any index other than 0 or 1 leaves the ringer mode
		            	// unchanged.
		            	switch (iChoice) {
						case 0:
							audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							break;
						case 1:
							audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							break;
						}
		            }
		        });
				dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
				dialogbuilder.create().show();
				break;
		}
		// Both menu cases fall through to the superclass result instead of returning true.
		return super.onOptionsItemSelected(item);
	}
}
