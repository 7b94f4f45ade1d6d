/*
 * Hosts two tabs, each filled by launching its own activity (RingdroidActivity and RingLibrary),
 * and adds an options menu with two actions. Share opens a list dialog, and the position the user
 * picks decides whether the app's store link, built from the package name, goes out by an email
 * chooser, an SMS view intent or Browser.sendString. Unset ringtone opens a single-choice dialog.
 * Its choice listener writes the static iChoice, and the OK listener reads it to set the ringer
 * mode through AudioManager, so iChoice carries the selection from one click to the next.
 */
package com.quarilio.background1.ring;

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

import com.quarilio.background1.R;

/**
 * <h2>RingTab Class</h2>
 * implements two tabs : local and library. 
 */

public class RingTab extends TabActivity{
	/**
	 * Menu.NONE is 0, so share gets id 0 and unset ringtone gets id 1, and the switch in
	 * onOptionsItemSelected matches on these values.
	 */
	private final int MENU_SHARE = Menu.NONE;
	private final int MENU_UNSET_RINGTONE = Menu.NONE + 1;
	
	
	/**
	 * Index of the last item picked in the unset-ringtone dialog; being static, it is shared by
	 * every instance of this activity.
	 */
	private static int iChoice = Menu.NONE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initTab();
		
	}
	
	/**
	 * create two tabs : local and library.
	 */
	private void initTab(){
		
		// The local tab is added first, so it takes index 0 and the library tab index 1.
		TabHost tabHost = getTabHost();
		
	    /* new local tab for tabhost */
	    Intent localRingIntent = new Intent(this,RingdroidActivity.class);
	    TabSpec spec = tabHost.newTabSpec("LOCALRING").setIndicator(getString(R.string.tab_ring_local), getResources().getDrawable(R.drawable.albumring)).setContent(localRingIntent);	    
	    tabHost.addTab(spec);
	    
	    /* new library tab for tabhost */
	    Intent intent = new Intent(this,RingLibrary.class);
	    spec = tabHost.newTabSpec("RINGLIB").setIndicator(getString(R.string.tab_ring_down), getResources().getDrawable(R.drawable.ringlib)).setContent(intent);
	    tabHost.addTab(spec);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE,
                R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		
		menu.add(Menu.NONE, MENU_UNSET_RINGTONE, Menu.NONE, 
				R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		
		// Both items are added before super is called, and super's result is returned.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingTab.this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog , int which){
					// which is the position in R.array.select_share_methods, so these cases depend
					// on that array's order: 0 SMS, 1 email, 2 browser send; any other position
					// does nothing.
					switch(which){
					case 1://Email
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						intent.putExtra(Intent.EXTRA_TEXT,"http://market.android.com/details?id="
									+ getPackageName());
						// createChooser lets the user pick which app sends the mail.
						startActivity(Intent.createChooser(intent,
								getResources().getString(R.string.txt_choice)));
						break;
						
					case 0://SMS
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.putExtra("sms_body", "http://market.android.com/details?id="
									+ getPackageName());
						smsIntent.setType("vnd.android-dir/mms-sms");
						startActivity(smsIntent);
						break;
					case 2:
						Browser.sendString(RingTab.this,"http://market.android.com/details?id="
								+ getPackageName());
						break;
					}
				}
			});
			builder.create().show();
			break;
		case MENU_UNSET_RINGTONE:
			// the dialog opens with the first item checked
			iChoice = Menu.NONE;
			AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(RingTab.this).setIcon(R.drawable.type_notification).setTitle(getResources().getString(R.string.alertdialog_select));
			// Checking item Menu.NONE (0) matches the reset of iChoice above, so pressing OK
			// without touching the list chooses vibrate.
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, Menu.NONE, new DialogInterface.OnClickListener(){
	
			   public void onClick(DialogInterface dialog, int which){		
				      iChoice=which;
				   }
			});
			dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
				   
			   public void onClick(DialogInterface dialog, int which){
					   AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					   // iChoice 0 sets vibrate and 1 sets silent; any other value leaves the
					   // ringer mode unchanged.
					   switch(iChoice){
					   case 0://vibrate
						   audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);	
						   break;
					   case 1://silent
						   audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						   break;
					   }
				   }
			});
			// The empty listener only lets the dialog close; iChoice is not applied.
			dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					
				}
			});
			dialogbuilder.create().show();
			break;
		}
		
		// Both menu cases break to here, so super's return value is what the framework receives.
		return super.onOptionsItemSelected(item);
	}


}
