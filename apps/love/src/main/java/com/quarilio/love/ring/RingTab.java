/*
 * Builds a two-tab screen that hosts the local ringtone activity and the ringtone library
 * activity, and adds an options menu with share and unset-ringtone actions. Picking an action
 * opens a dialog. The work happens later in that dialog's click listeners, not in the menu
 * handler. The unset-ringtone dialog hands the chosen row to its OK button through the static
 * iChoice field.
 */
package com.quarilio.love.ring;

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

import com.quarilio.love.R;

public class RingTab extends TabActivity {
	private final int MENU_SHARE = 0;
    private final int MENU_UNSET_RINGTONE = 1;
    /**
     * Written by the single-choice listener and read by the OK listener. Being static, it is
     * shared by every instance of this activity.
     */
    private static int iChoice;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*  tabs use  */
        initTab();
    }
    
    /**
     * Each tab runs its own activity from the given intent. Tabs appear in the order added, so the
     * local ringtone tab comes first and is the one shown on start.
     */
    private void initTab() {
    	TabHost tabHost=getTabHost();
		// 本地铃声
    	Intent localringintent = new Intent(this,RingdroidActivity.class);			
		tabHost.addTab(tabHost.newTabSpec("LOCALRING")
				.setIndicator(getString(R.string.tab_ring_local),getResources().getDrawable(R.drawable.albumring))
				.setContent(localringintent));	
		// 铃声库
		Intent ringlibintent = new Intent(this,RingLibrary.class);  		
		tabHost.addTab(tabHost.newTabSpec("RINGLIB")
				.setIndicator(getString(R.string.tab_ring_down),getResources().getDrawable(R.drawable.ringlib))
				.setContent(ringlibintent));
    }
        
    /**
     * The item ids added here are the MENU_SHARE and MENU_UNSET_RINGTONE values that
     * onOptionsItemSelected switches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Add a menu item for sharing
        menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
                R.drawable.ic_menu_share);
        // Add a menu item for unset ringtone
        menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(
        		R.drawable.ic_menu_mute);
    	return super.onCreateOptionsMenu(menu);
    }
    
    /* Implements a MenuItem selection listener for the menu. */
    public boolean onOptionsItemSelected(MenuItem item) {    	
        // Any other item id skips both cases and goes straight to the superclass.
        switch (item.getItemId()) {        
        case MENU_SHARE:
        	final AlertDialog.Builder alertdialog = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			alertdialog.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {								
				public void onClick(DialogInterface dialog, int which) {									
					Intent intent;
					// which is the row index in select_share_methods: 0 opens an SMS composer, 1 a
					// plain-text send through a chooser, 2 Browser.sendString. Any other index
					// does nothing, so the array order must match these cases.
					switch (which) {                    
					case 0:
						intent=new Intent(Intent.ACTION_VIEW);
	            		// The sms_body extra with the mms-sms type pre-fills the message text with
	            		// a store link built from this app's package name.
	            		intent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
	            		intent.setType("vnd.android-dir/mms-sms");
	            		startActivity(intent);
						break;
                    case 1:
                    	intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
            	        intent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_choice)));
                        break;  
                    case 2:
                    	Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
                        break;
                    } 
				}
			});
			alertdialog.create().show();				
            break;
        case MENU_UNSET_RINGTONE:
        	// the dialog opens with the first item checked
        	iChoice = 0;
        	AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this).setIcon(R.drawable.type_notification).setTitle(getResources().getString(R.string.alertdialog_select));
    		// The 0 passed here checks the same row that iChoice was reset to. Tapping a row only
    		// records its index and leaves the dialog open.
    		dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0, new DialogInterface.OnClickListener() {    			
    			public void onClick(DialogInterface dialog, int which) {
    				iChoice = which;
    			}
    		});
    		 dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {    			
    			public void onClick(DialogInterface dialog, int which) {
    				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    				// Row 0 sets vibrate and row 1 sets silent. For example, tapping the second
    				// row and then OK calls setRingerMode(RINGER_MODE_SILENT). Any other index
    				// leaves the ringer mode unchanged.
    				switch (iChoice) {
    				case 0:
    					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    					break;
     			    case 1:
     			    	audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
     				    break;
    				}
    			}
    		});
    		dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				
				// Cancel only closes the dialog and changes no setting.
				public void onClick(DialogInterface dialog, int which) {				
				}
			});
    		dialogbuilder.create().show();
    		break;
        }
        // The dialogs show without blocking, so this returns before the user picks anything.
        return super.onOptionsItemSelected(item);
    }
}
