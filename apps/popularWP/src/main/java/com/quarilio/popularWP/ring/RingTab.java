/*
 * Hosts two tabs, one running RingdroidActivity and one running RingLibrary, each started by an
 * Intent inside the TabActivity's TabHost, and adds two options-menu commands. Share opens a list
 * dialog whose picked index chooses SMS, an email chooser or a plain-text send of a market link
 * built from the package name. The unset-ringtone command opens a single-choice dialog that stores
 * the checked index in a static field, which the OK button then reads to switch the ringer to
 * vibrate or silent.
 */
package com.quarilio.popularWP.ring;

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

import com.quarilio.popularWP.R;

public class RingTab extends TabActivity {

     /**
      * Menu item ids; they are compile-time constants, so they can be used as case labels in
      * onOptionsItemSelected, and they must differ from each other.
      */
     private final int MENU_SHARE = 0;
     private final int MENU_UNSET_RINGTONE = 1;
 
 	/**
 	 * Checked row of the unset-ringtone dialog; being static, it is shared by every instance of
 	 * this activity, so it is reset to 0 each time the dialog opens.
 	 */
 	private static int iChoice = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initTab();   
    }
    
    /**
     * setup tab
     */
    private void initTab(){
    	TabHost tabHost = getTabHost();
        
        // Tab for Local Ring
        Intent tabLocalRingIntent = new Intent(this, RingdroidActivity.class);
        // The first tab added becomes the current tab, so the local ring list shows first.
        tabHost.addTab(tabHost.newTabSpec("LOCALRING")
                      .setIndicator(getString(R.string.tab_ring_local),
                    		  	    getResources()
                    		  	    .getDrawable(R.drawable.albumring))
                    		  	    .setContent(tabLocalRingIntent));
       
        // Tab for Ring Library
        Intent tabRingLibIntent = new Intent(this, RingLibrary.class);
        tabHost.addTab(tabHost.newTabSpec("RINGLIB")
                .setIndicator(getString(R.string.tab_ring_down),
                		      getResources()
                		      .getDrawable(R.drawable.ringlib))
                		      .setContent(tabRingLibIntent));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		 
	    // Create and add new menu items.
	    MenuItem itemShare = menu.add(0, MENU_SHARE, 0, R.string.menu_share);
	    itemShare.setIcon(R.drawable.ic_menu_share);
	    
	    // Both items use group 0 and order 0, so they keep insertion order: share, then unset.
	    MenuItem itemUnsetRingtone = menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring);						        
	    itemUnsetRingtone.setIcon(R.drawable.ic_menu_mute);

	    // Give your activity a chance to add own items to the menu
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case MENU_SHARE:
	        	AlertDialog.Builder shareAD = 
	                new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);		
				    
				    shareAD.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		// which is the row index in R.array.select_share_methods, so the array
				    		// order must match cases 0 to 2; any other index does nothing.
				    		switch(which){
				    		case 0: //share by sms
					    		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					    		// The package name is appended to the market URL, so the shared
					    		// link opens this app's store page.
					    		sendIntent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
					    		sendIntent.setType("vnd.android-dir/mms-sms");
					    		startActivity(sendIntent);
					    		break;
				    		case 1:	//share by email
						        Intent i = new Intent(android.content.Intent.ACTION_SEND);
						        i.setType("text/plain");
						        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						        i.putExtra(android.content.Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
						        // Wrapping the intent in a chooser makes the user pick a mail or
						        // text app every time instead of reusing a default.
						        startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_choice)));
				    			break;
				    		case 2: //share url as plain text
				    			Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
				    			break;
				    		}
				    	}
				    });
			        // create and show the alert dialog
			        shareAD.create().show();
			        break;
				case MENU_UNSET_RINGTONE:
				    AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
	               .setIcon(R.drawable.type_notification)             
	               .setTitle(getResources().getString(R.string.alertdialog_select));
				    
				    // the dialog starts with the first item checked
				    iChoice = 0;
				    dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Runs on each tap without closing the dialog, so the index
									// that OK reads is the last row tapped, or 0 if none.
									iChoice = which;									
								}
							});
					dialogbuilder.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									// Row 0 maps to vibrate and row 1 to silent, matching
									// R.array.select_unset_ringtone; any other index leaves the
									// ringer mode unchanged.
									switch(iChoice){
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
								// Cancel only dismisses; the ringer mode is untouched.
								public void onClick(DialogInterface dialog,	int which) {
								}
							});
					dialogbuilder.create().show();
			    break;
	    }  
		
 	    // Even the items handled above fall through to the superclass, and its result is what this
 	    // method returns.
 	    return super.onOptionsItemSelected(item);
	        
	}
 
}
