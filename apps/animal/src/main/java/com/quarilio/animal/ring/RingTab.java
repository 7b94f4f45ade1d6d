/*
 * Shows a two-tab screen where each tab runs its own activity, and adds an options menu with two
 * actions. One action opens a single-choice dialog; its selected row is kept in a static field,
 * and on OK it switches the device ringer to vibrate or silent. The other action opens a list of
 * ways to send the app's store page link: by SMS, through a send-chooser, or through the browser's
 * share helper.
 */
package com.quarilio.animal.ring;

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

import com.quarilio.animal.R;

public class RingTab extends TabActivity
{
	/**
	 * These ids are passed to menu.add and matched by the switch in onOptionsItemSelected, so each
	 * must stay distinct.
	 */
	private final int MENU_SHARE=0;
	private final int MENU_UNSET_RINGTONE=1;
	private static int iChoice;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		initTab();
	}
	private void initTab()
	{
		TabHost thost=this.getTabHost();
		Intent iIntent=new Intent(RingTab.this,RingdroidActivity.class);
		// Each tab's content is an Intent, so the TabHost launches that activity inside the tab;
		// tabs appear in the order added.
		thost.addTab(thost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
				getResources().getDrawable(R.drawable.albumring))
				.setContent(iIntent));
		iIntent=new Intent(RingTab.this,RingLibrary.class);	
		thost.addTab(thost.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
				getResources().getDrawable(R.drawable.ringlib))
				.setContent(iIntent));
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_UNSET_RINGTONE, Menu.NONE, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		return(super.onCreateOptionsMenu(menu));
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_UNSET_RINGTONE:
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)				
				.setIcon(R.drawable.type_notification)
				.setTitle(getResources().getString(R.string.alertdialog_select));
				// Reset to 0 to match the row preselected by the checked index below, so pressing
				// OK without tapping a row applies vibrate.
				iChoice=0;
				dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,0 , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// iChoice is static, so its value outlives this dialog and is shared
						// across instances; it is reset to row 0 when the dialog opens and
						// changes when a row is tapped.
						iChoice=whichButton;
					}
				});
				dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
						// Row 0 maps to vibrate and row 1 to silent; any other index leaves the
						// ringer mode unchanged.
						switch(iChoice)
						{
						case 0:														
						    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);														
							break;
						case 1:
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);	
							break;
						}
					}
				});
				// The listener is empty; the dialog simply closes on cancel.
				dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {  
					}
				});
				dialogbuilder.create().show();
				break;
			case MENU_SHARE:
				new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share)
					.setItems(R.array.select_share_methods, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							Intent iShareApp;
							// which is the index of the tapped entry in select_share_methods, so
							// that array's order must line up with cases 0 to 2.
							switch(which)
							{
							case 0:
								iShareApp=new Intent(Intent.ACTION_VIEW);
								// The link is built from getPackageName, so it names whichever
								// package is actually installed.
								iShareApp.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
								iShareApp.setType("vnd.android-dir/mms-sms");
								startActivity(iShareApp);
								break;
							case 1:
								iShareApp=new Intent(android.content.Intent.ACTION_SEND);  
								iShareApp.setType("text/plain");  
								iShareApp.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));  
								iShareApp.putExtra(android.content.Intent.EXTRA_TEXT,"http://market.android.com/details?id=" + getPackageName());  
								// The chooser lists every app that handles a plain-text
								// ACTION_SEND.
								startActivity(Intent.createChooser(iShareApp, getResources().getString(R.string.txt_choice))); 
								break;
							case 2:
								Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
								break;
							}
						}
					}).create().show();
				break;
		}
		// Both menu cases break and reach this call, so the superclass result is returned
		// whichever item was picked.
		return(super.onOptionsItemSelected(item));
	}
}
