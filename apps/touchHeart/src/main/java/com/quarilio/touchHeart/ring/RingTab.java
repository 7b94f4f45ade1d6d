/*
 * Shows a two-tab screen and an options menu for sharing the app and muting the ringer. The first
 * tab hosts the local ringtone activity and the second hosts the ring library. The menu opens
 * dialogs that either send a store link built from the package name, or switch the ringer to
 * vibrate or silent. The mute dialog passes the selected row to its OK handler through the static
 * iChoice.
 */
package com.quarilio.touchHeart.ring;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.quarilio.touchHeart.R;

public class RingTab extends TabActivity {
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	/**
	 * Static, so it is shared by every instance of this activity. The single-choice listener
	 * writes it and the OK handler reads it: 0 means vibrate, 1 means silent.
	 */
	private static int iChoice = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		initTab();
	}
	/**
	 * Each tab's content is an Intent, so the TabHost launches that activity inside the tab. The
	 * addTab order sets the tab order, which puts the local tab first.
	 */
	private void initTab(){
		
		Intent intent;
		TabHost tabHost=getTabHost(); 
		intent = new Intent(RingTab.this, RingdroidActivity.class);

		tabHost.addTab(tabHost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
						  getResources().getDrawable(R.drawable.albumring))
						  .setContent(intent));
		intent = new Intent(RingTab.this, RingLibrary.class);

		tabHost.addTab(tabHost.newTabSpec("RINGLIB")
				.setIndicator(
						getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib)).setContent(intent));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_UNSET_RINGTONE, Menu.NONE, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Both cases only show a dialog; the result always comes from the superclass call. The menu
	 * ids match those added in onCreateOptionsMenu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.alertdialog_share);
			
			builder
			.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// which is the row index in select_share_methods, so that array's order must
					// match cases 0 to 2. Any other index does nothing.
					switch (which){
					case 0:						
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.putExtra("sms_body", "http://market.android.com/details?id="+getPackageName());    	
						// This MIME type routes the view intent to the messaging app, which reads
						// the link from sms_body.
						sendIntent.setType("vnd.android-dir/mms-sms");
						startActivity(sendIntent);
						break;
					case 1:
						Intent mailIntent = new Intent(Intent.ACTION_SEND);
		   				mailIntent.setType("text/plain");
		   				mailIntent.putExtra(Intent.EXTRA_SUBJECT, 
		   						RingTab.this.getResources().getString(R.string.txt_mailsubject));
		   				mailIntent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id="+getPackageName());
		   				// The chooser lets the user pick which app sends the mail.
		   				startActivity(Intent.createChooser(mailIntent,RingTab.this.getResources().getString(R.string.txt_choice)));
						break;
					case 2:
						
			            Browser.sendString(RingTab.this, "http://market.android.com/details?id="+getPackageName());
						break;
					}
				}
			});
			builder.create().show();
			
			break;
		case MENU_UNSET_RINGTONE:
			// the dialog opens with the first item checked, so the stored choice must match it
			iChoice = 0;
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
			.setIcon(R.drawable.type_notification)
			.setTitle(this.getResources().getString(R.string.alertdialog_select));
		
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							iChoice = which;
							
						}
					});
			
			dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which){
					AudioManager mAudioManager = (AudioManager) RingTab.this.getSystemService(AUDIO_SERVICE);
					
					// With the default iChoice of 0, pressing OK without touching the list sets
					// vibrate. Any index above 1 leaves the ringer mode unchanged.
					switch (iChoice){
					case 0:
						mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						break;
					case 1:
						mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						break;					
					}
			}});
			dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
	          {
	              // Cancel only dismisses the dialog, so the ringer mode stays as it was.
	              public void onClick(DialogInterface dialog, int which) {}
	          });
			dialogbuilder.create().show();
			break;			
		}
		return super.onOptionsItemSelected(item);
	}
}
