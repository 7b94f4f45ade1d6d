/*
 * Shows two tabs, one embedding RingdroidActivity for local ringtones and one embedding
 * RingLibrary for downloads, and adds an options menu with two actions. Share opens a list dialog
 * whose picked row chooses SMS, a send chooser or the browser's share; each carries a market link
 * built from the package name. The other action opens a single-choice dialog: the static iChoice
 * is reset before it opens, updated on each pick and read only when OK sets the ringer mode.
 */
package com.quarilio.coolCar.ring;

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

import com.quarilio.coolCar.R;

public class RingTab extends TabActivity{

	/**
	 * Menu.NONE is 0, so the ids are 0 and 1; they must differ because onOptionsItemSelected
	 * switches on them.
	 */
	private final int MENU_SHARE = Menu.NONE;
	private final int MENU_UNSET_RINGTONE = Menu.NONE + 1;
	/**
	 * Static, so it is shared across instances; it carries the picked row from the list click to
	 * the later OK click.
	 */
	private static int iChoice;
	
	public RingTab(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}
	
	/**
	 * The order of the addTab calls sets the tab order; the tags LOCALRING and RINGLIB identify
	 * each tab in the TabHost.
	 */
	private void initTab(){
		TabHost th = getTabHost();
		
		Intent intentLocalList = new Intent(this,RingdroidActivity.class);
		th.addTab(th.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
						getResources().getDrawable(R.drawable.albumring))
						.setContent(intentLocalList));
		
		Intent intantDownLoadList = new Intent(this,RingLibrary.class);
		th.addTab(th.newTabSpec("RINGLIB")
					.setIndicator(getString(R.string.tab_ring_down),
						getResources().getDrawable(R.drawable.ringlib))
						.setContent(intantDownLoadList));
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share)
		.setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_UNSET_RINGTONE ,Menu.NONE, R.string.menu_unset_ring)
		.setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
												.setTitle(R.string.alertdialog_share);
            DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener(){
            	public void onClick(DialogInterface dialog, int which){
            		// which is the row index in R.array.select_share_methods, so that array's
            		// order must match cases 0 to 2; any other index does nothing.
            		switch(which){
            			case 0:{
            				// ACTION_VIEW with the mms-sms dir type opens the messaging composer,
            				// and the sms_body extra prefills the message text.
            				Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
            				sendIntent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName()); 
            				sendIntent.setType("vnd.android-dir/mms-sms");
            				RingTab.this.startActivity(sendIntent);
            				break;
            			}
            			case 1:{
							Intent it=new Intent(Intent.ACTION_SEND); 
							it.setType("text/plain");
							it.putExtra(Intent.EXTRA_SUBJECT, RingTab.this.getResources().getString(R.string.txt_mailsubject)); 
							it.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
							// The chooser lets the user pick any app that handles a text/plain
							// send, with the subject and link filled in.
							RingTab.this.startActivity(Intent.createChooser(it, RingTab.this.getResources().getString(R.string.txt_choice)));
            				break;
            			}
            			case 2:{
	                        Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
            				break;
            			}
            		}
            	}
            };
            alertDialog.setItems(R.array.select_share_methods,shareListener);
            alertDialog.create().show();
			break;
		}
		case MENU_UNSET_RINGTONE:{
			// match the initially checked item of the dialog
			iChoice = 0;
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
												.setIcon(R.drawable.type_notification)
												.setTitle(getResources().getString(R.string.alertdialog_select)); 
			DialogInterface.OnClickListener singlelistener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					// Only records the row; nothing changes until OK is pressed.
					iChoice = which;
				} 
			}; 
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0, singlelistener);	
			
			DialogInterface.OnClickListener oklistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Row 0 gives vibrate and row 1 gives silent, so picking row 1 and then OK sets
				// RINGER_MODE_SILENT; any other row leaves the ringer mode unchanged.
				switch(iChoice){
			      case 0:{
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
					break;
				   }
			      case 1:{
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						break;
				   }
			      default:
			    	  break;
				}
			} 
			}; 
			dialogbuilder.setPositiveButton(R.string.btn_ok, oklistener); 
			
			// Cancel only closes the dialog; iChoice keeps its value until the next opening resets
			// it.
			DialogInterface.OnClickListener cancellistener = new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
				} 
			}; 
			dialogbuilder.setNegativeButton(R.string.btn_cancel, cancellistener);
			dialogbuilder.create().show();	
			break;
			}
		}
		// Both handled items still reach the superclass call after showing their dialog, and its
		// result is returned.
		return super.onOptionsItemSelected(item);
	}
}
