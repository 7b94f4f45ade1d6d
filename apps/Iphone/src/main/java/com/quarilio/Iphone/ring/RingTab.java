/*
 * Shows two tabs, each running its own activity inside the TabHost, and adds an options menu with
 * a share entry and an unset-ringtone entry. Share opens a list dialog that sends the app's market
 * link by SMS, through a chooser for a plain-text send with a subject, or through the browser's
 * share call. Unset opens a single-choice dialog; the picked row is stored in the static iChoice
 * field and applied to the ringer mode only when OK is pressed.
 */
package com.quarilio.Iphone.ring;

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
import android.widget.TabHost.TabSpec;

import com.quarilio.Iphone.R;

/**
 * 
 * 控制整个UI，选项卡切换，和Menu项的点击处理
 * 
 */
public class RingTab extends TabActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initTab();
	}

	private void initTab() {
		TabHost tabHost = getTabHost();

		// Tab for CropRing
		Intent cropringIntent = new Intent(this, RingdroidActivity.class);
		// The tag string identifies the tab, and setContent with an intent starts
		// RingdroidActivity inside the tab rather than as a separate screen.
		TabSpec cropringSpec = tabHost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),
                        getResources().getDrawable(R.drawable.albumring))
				.setContent(cropringIntent);
		tabHost.addTab(cropringSpec);

		// Tab for RingLib
		Intent ringLibIntent = new Intent(this, RingLibrary.class);
		TabSpec ringLibIntentSpec = tabHost.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),
                        getResources().getDrawable(R.drawable.ringlib))
				.setContent(ringLibIntent);
		tabHost.addTab(ringLibIntentSpec);

	}

    /**
     * These ids are passed as item ids to menu.add and matched in the switch of
     * onOptionsItemSelected, so the two values must stay different.
     */
    private final int MENU_SHARE = 0;
    private final int MENU_UNSET_RINGTONE = 1; 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem = menu.add(0, MENU_SHARE, 0, R.string.menu_share);
        {
            shareItem.setIcon(R.drawable.ic_menu_share);
        }  
        MenuItem unsetItem = menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring);
        {
            unsetItem.setIcon(R.drawable.ic_menu_mute);
        }
        return super.onCreateOptionsMenu(menu);
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

    	switch (item.getItemId()) {
    	case MENU_SHARE: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alertdialog_share);
            builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index in R.array.select_share_methods, so cases 0, 1 and 2
                    // depend on that array's order; any further rows fall into default and do
                    // nothing.
                    switch( which) {
                        case 0: {
                            Intent smsIntent = new Intent("android.intent.action.VIEW");
                            // The link is built from getPackageName, so it names whatever package
                            // is installed.
                            smsIntent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
                            smsIntent.setType("vnd.android-dir/mms-sms");
                            startActivity(smsIntent);
                            break;
                        }
                        case 1: {
                            Intent mailIntent = new Intent(Intent.ACTION_SEND);
                            mailIntent.setType("text/plain");
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT, 
                                    getResources().getString(R.string.txt_mailsubject));
                            mailIntent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
                            // createChooser lets the user pick which app handles the send instead
                            // of using a default.
                            startActivity(Intent.createChooser(mailIntent, 
                                    getResources().getString(R.string.txt_choice))); 
                            break;
                        }
                        case 2: {
                            Browser.sendString(RingTab.this, 
                                    "http://market.android.com/details?id=" + getPackageName());
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            builder.create().show();
            break;
        }
    	case MENU_UNSET_RINGTONE: {
    		
        	final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(RingTab.this)
    			.setIcon(R.drawable.type_notification)
    			.setTitle(getResources().getString(R.string.alertdialog_select));
        	int defaultSelect = 0;
        	// Resetting iChoice to the preselected row each time the dialog opens keeps an earlier
        	// session's pick from being applied when OK is pressed without touching the list.
        	iChoice = defaultSelect;
        	dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, defaultSelect, 
        			new DialogInterface.OnClickListener() 
        	{
        		public void onClick(DialogInterface dialog, int which) {
                    // Only records the row; nothing changes until the positive button runs.
                    iChoice = which;
        		}
        	});
        	dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			AudioManager audioMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
        			// Row 0 sets vibrate and row 1 sets silent; any other index leaves the ringer
        			// mode unchanged.
        			switch(iChoice) {
                        case 0: {
                            audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            break;
                        }
                        case 1: {
                            audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            break;
                        }
                        default:
                            break;
       				}
        		}
        	});
        	// The listener is empty, so Cancel just dismisses the dialog and leaves iChoice as it
        	// was.
        	dialogbuilder.setNegativeButton(R.string.btn_cancel, 
        	            new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	        }
        	});
    		dialogbuilder.create().show();
            break;
    	}
        default:
            break;
        }

        // Both handled items still fall through to the superclass, so the returned value is
        // whatever it reports.
        return super.onOptionsItemSelected(item);
    } 
    
    /**
     * Static, so the value is shared by every instance of this activity; the list listener writes
     * it and the OK listener reads it.
     */
    private static int iChoice;
}
