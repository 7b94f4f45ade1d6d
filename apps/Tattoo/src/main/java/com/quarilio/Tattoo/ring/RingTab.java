/*
 * Hosts two tabs, one running RingdroidActivity and one running RingLibrary, and adds an options
 * menu with two actions. The share action opens a list dialog whose chosen row sends a store link,
 * built from the package name, by SMS, by a mail chooser or through Browser.sendString. The unset
 * action opens a single-choice dialog in which taps only store the row index in the static
 * iChoice, and its OK button reads that index to switch the ringer to vibrate or silent.
 */
package com.quarilio.Tattoo.ring;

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

import com.quarilio.Tattoo.R;

public class RingTab extends TabActivity {
	
	/**
	 * Menu item ids; onOptionsItemSelected switches on these same values, so they must stay
	 * distinct.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	/**
	 * Checked row of the unset dialog; being static, it is shared by every instance of this
	 * activity and set back to 0 each time that dialog opens.
	 */
	private static int iChoice = 0;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// No layout is set, so getTabHost relies on the tab layout that TabActivity provides by
    	// default.
    	initTab();
    }    
    
    private void initTab(){
    	TabHost mTabhost = getTabHost();	

    	// 第1个Tab 本地铃声
        Intent localRingIntent = new Intent(this,RingdroidActivity.class);  
        // The tag strings name the tabs; the tab added first is the one shown when the activity
        // opens.
        mTabhost.addTab(
        			mTabhost.newTabSpec("LOCALRING")
        			.setIndicator(getString(R.string.tab_ring_local),getResources().getDrawable(R.drawable.albumring))
        			.setContent(localRingIntent));    
                
        // 第2个Tab 下载铃声
        Intent ringLibIntent = new Intent(this,RingLibrary.class);        
        mTabhost.addTab(
        			mTabhost.newTabSpec("RINGLIB")
        			.setIndicator(getString(R.string.tab_ring_down),getResources().getDrawable(R.drawable.ringlib))
        			.setContent(ringLibIntent));
    }    
    
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
        menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
        return super.onCreateOptionsMenu(menu); 
    } 
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) { 
        case MENU_SHARE: 
        	AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.alertdialog_share); 
        	builder.setItems(R.array.select_share_methods,new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			// whichButton is the row index in R.array.select_share_methods, so cases 0 to
        			// 2 must follow that array's order; any other index does nothing.
        			switch(whichButton){
        			//SMS
        			case 0:
					    Intent smsIntent=new Intent(Intent.ACTION_VIEW);
					    smsIntent.putExtra("sms_body","http://market.android.com/details?id="+getPackageName());
					    smsIntent.setType("vnd.android-dir/mms-sms");
					    startActivity(smsIntent); break;
					    
        			//Mail
        			case 1:
					    Intent mailIntent=new Intent(Intent.ACTION_SEND);
					    mailIntent.setType("text/plain");
					    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
					    mailIntent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id="+getPackageName());
					    startActivity(Intent.createChooser(mailIntent,getResources().getString(R.string.txt_choice)));break;
					    
        			//Browser share
        			case 2:
					    Browser.sendString(RingTab.this, "http://market.android.com/details?id="+getPackageName());break;
         			}
        		}
        	});
        	builder.create().show();
        	break; 
        case MENU_UNSET_RINGTONE: 
        	// the dialog opens with the first option checked
        	iChoice = 0;
        	AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(RingTab.this)
	        .setIcon(R.drawable.type_notification)
	        .setTitle(getResources().getString(R.string.alertdialog_select));	               
	        dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,0, 
	        new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//记录选择的选项
					iChoice = which;
				}	        	
	        });
	        dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					
					// If no row is tapped, iChoice keeps its 0 and OK selects vibrate; an index
					// other than 0 or 1 leaves the ringer mode unchanged.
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
	        // Cancel adds nothing to the dialog's own dismissal, so the stored choice is simply
	        // not applied.
	        dialogbuilder.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
	        });	        
	        dialogbuilder.create().show();
        	break; 
        }
        // Both handled cases still fall through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item); 
    } 
}
