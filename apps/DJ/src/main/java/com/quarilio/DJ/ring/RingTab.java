/*
 * Builds a two-tab screen whose tabs host RingdroidActivity and RingLibrary as embedded
 * activities, and adds a two-entry options menu. The share entry opens a list dialog that sends a
 * store link for this package by SMS, through a chosen sending app, or with Browser.sendString.
 * The unset entry opens a single-choice dialog whose selection is kept in the static iChoice and
 * read when OK is pressed, which sets the ringer to vibrate or silent.
 */
package com.quarilio.DJ.ring;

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

import com.quarilio.DJ.R;

public class RingTab extends TabActivity
{
	
	/**
	 * Static, so every instance of this activity shares it; holds the row last tapped in the unset
	 * dialog until the OK listener reads it.
	 */
	private static int iChoice;
	
	/**
	 * Menu item ids that onOptionsItemSelected switches on, so the two values must stay distinct.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
			
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initTab();
	}
	
	private void initTab()
	{
		TabHost tabHost = getTabHost();
		// Each tab's content is a separate activity that the TabHost launches, not a view in this
		// activity's layout.
		Intent localRingIntent = new Intent(this,RingdroidActivity.class);
		// Tabs appear in the order they are added, so the local tab comes first and the library
		// tab second.
		TabSpec LocalRing = tabHost.newTabSpec("LOCALRING").setIndicator(
				this.getString(R.string.tab_ring_local),
				getResources().getDrawable(R.drawable.albumring))
				.setContent(localRingIntent);
		tabHost.addTab(LocalRing);
		
		Intent RingLibIntent = new Intent(this,RingLibrary.class);
		TabSpec RingLib = tabHost.newTabSpec("RINGLIB").setIndicator(
				this.getString(R.string.tab_ring_down),
				getResources().getDrawable(R.drawable.ringlib))
				.setContent(RingLibIntent);
		tabHost.addTab(RingLib);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		
        return super.onCreateOptionsMenu(menu); 
	        
	}
	
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
		AlertDialog.Builder builder ;
		
		switch( item.getItemId() )
		{
			case MENU_SHARE :
				
				builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			
				builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						Intent shareintent;
						// which is the tapped row's index in select_share_methods, and any index
						// other than 0 to 2 does nothing. Row 0 uses ACTION_VIEW with the mms-sms
						// type to open the messaging app with the link prefilled as sms_body.
						switch (which)
						{
							case 0:
							{	
								shareintent = new Intent(android.content.Intent.ACTION_VIEW);
								shareintent.putExtra("sms_body", "http://market.android.com/details?id="+getPackageName());
								shareintent.setType("vnd.android-dir/mms-sms");
								startActivity(shareintent);
								
								break;
							}
							case 1:
							{	
								shareintent = new Intent(android.content.Intent.ACTION_SEND);	
								shareintent.setType("text/plain");
								shareintent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
								shareintent.putExtra(android.content.Intent.EXTRA_TEXT,"http://market.android.com/details?id="+getPackageName());
								// createChooser makes the user pick the sending app each time
								// instead of going to a saved default.
								startActivity(Intent.createChooser(shareintent, getResources().getString(R.string.txt_choice)));
								
								break;
							}
							case 2:
							{	
								Browser.sendString(RingTab.this ,"http://market.android.com/details?id="+getPackageName());
							
								break;
							}
						}
					}
					
				});
				builder.create().show();
				
				break;
			case MENU_UNSET_RINGTONE:
				
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
				       .setIcon(R.drawable.type_notification)
				       .setTitle(getResources().getString(R.string.alertdialog_select));
			    
				// the dialog opens with the first item checked, so the stored choice must match it
				iChoice = 0;
				// Tapping a row only updates iChoice, and the ringer changes only when OK is
				// pressed.
				dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
			        new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					iChoice = which;
					}});
				dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						AudioManager audioManage = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
						
						// Index 0 maps to vibrate and index 1 to silent, and any other value
						// leaves the ringer mode unchanged.
						switch (iChoice)
						{
							case 0:
							{
								audioManage.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;
							}
							case 1:
							{
								audioManage.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							}
						}
						
					}
				});
				// The listener is empty, since the dialog closes by itself when the button is
				// pressed.
				dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){ 
					}
				}); 
				dialogbuilder.create().show();
				
				break;
			
	    }
		// Both handled cases still fall through to the superclass result instead of returning
		// true.
		return super.onOptionsItemSelected(item);
			
	  }

}
