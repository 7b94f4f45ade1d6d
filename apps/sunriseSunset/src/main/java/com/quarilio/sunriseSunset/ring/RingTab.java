package com.quarilio.sunriseSunset.ring;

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

import com.quarilio.sunriseSunset.R;

/**
 * A tab container that hosts the local ringtone activity and the ringtone library activity. Its
 * options menu offers sharing the app and switching the ringer to vibrate or silent.
 */
public class RingTab extends TabActivity{
	

	
	/**
	 * The last radio button the user tapped in the unset-ringtone dialog; the OK handler reads it.
	 * Being static, it is shared by every instance of this activity.
	 */
	private static int iChoice = 0;
	
	private final int MENU_SHARE = 0;          //menu no.1 - sharing
	private final int MENU_UNSET_RINGTONE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();                               //set up the tabs 

	}
	

/** Builds the local ringtone tab and the ringtone library tab.
 */
	private void initTab()
	{
		TabHost TabGroup=this.getTabHost(); //get the activity's tab host
		//intent to call activities
        Intent localRingIntent = new Intent(this,RingdroidActivity.class);
        // Tabs appear in the order they are added, so the local ringtone tab is first and shown on
        // open.
        TabGroup.addTab(
    			TabGroup.newTabSpec("LOCALRING")
    			.setIndicator(getString(R.string.tab_ring_local), getResources().getDrawable(R.drawable.albumring))
    			.setContent(localRingIntent));
        
        Intent ringLibIntent = new Intent(this,RingLibrary.class);
        TabGroup.addTab(
    			TabGroup.newTabSpec("RINGLIB")
    			.setIndicator(getString(R.string.tab_ring_down), getResources().getDrawable(R.drawable.ringlib))
    			.setContent(ringLibIntent));
        

	}
	
	/****************************************************
	 * Description : menu selection definition    
	 * Function : adds the share and unset ringtone items
	 ****************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items use group 0 and order 0, so they keep their insertion order in the menu.
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);//share command
        menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
        case MENU_SHARE:
			
            //Share this APP to your friends, such as SMS, Email
	    	AlertDialog.Builder builder = new AlertDialog.Builder(RingTab.this)                                    
            .setTitle(R.string.alertdialog_share);       //share dialog title 
	    	builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
	    	{
		    	public void onClick(DialogInterface dialog, int which) 
		    	{	        		 	
			      	// The index is the position in select_share_methods: 0 is SMS, 1 is email and
			      	// 2 is browser. Reordering the array requires reordering these cases.
			      	switch(which){
		        	case 0:        //select sms to sharing
		        		Intent smsIntent = new Intent(Intent.ACTION_VIEW); 
		        		// The link is built from the running package name, so it always points at
		        		// the installed app's store page.
		        		smsIntent.putExtra("sms_body", "http://market.android.com/details?id=" + RingTab.this.getPackageName());      
		        		// This type targets the messaging app, which reads the sms_body extra as
		        		// the prefilled message text.
		        		smsIntent.setType("vnd.android-dir/mms-sms");  
		        		startActivity(smsIntent); 
		        		break;
		        	case 1:        //select email to share to our friends
		        		 Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		                 mailIntent.setType("text/plain");  
		                 mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, RingTab.this.getResources().getString(R.string.txt_mailsubject));  
		                 mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + RingTab.this.getPackageName());  
		                 // The chooser lets the user pick any app that accepts ACTION_SEND rather
		                 // than a single default.
		                 RingTab.this.startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.txt_choice)));  
			
		        		break;
		        	case 2:     //share through the browser
		        		Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + RingTab.this.getPackageName());break;
		        		
		        	}
		        	
		    	}
	    	});
			builder.create().show();
			
        	break;
		//Change the system's ringer mode
        case MENU_UNSET_RINGTONE:
        	AlertDialog.Builder dialogbuilder =
        		new AlertDialog.Builder(RingTab.this)
                .setIcon(R.drawable.type_notification)
                .setTitle(getResources().getString(R.string.alertdialog_select));
        	iChoice = 0;
        	// Item 0 starts checked, matching the reset of iChoice above.
        	dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,
                    0,  
                    new DialogInterface.OnClickListener() {  

                         
                        @Override  
                        public void onClick(DialogInterface dialog, int which) {  
                        	/* User clicked on a radio button, remember the choice */  
                        	iChoice = which;
                        }  
                   });
        	

        	dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){  
	
      			/* User clicked Yes, apply the chosen ringer mode */ 
      			@Override  
              	public void onClick(DialogInterface dialog, int which){
      				//set ringer mode
      				AudioManager audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
				      
      				// The index is the position in select_unset_ringtone: 0 sets vibrate and 1
      				// sets silent. Any other index leaves the ringer mode unchanged, so the array
      				// order must match these cases.
      				switch(iChoice)
					{
				      case 0:
				          audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); //vibrate mode
				          break;
				      case 1:
				         audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);  //silent mode				    	   
				         break;
					}

      			}
             });
        	
        	// Cancel only dismisses the dialog and leaves the ringer mode untouched.
        	dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){  

      			/* User clicked No, nothing to do */ 
      			@Override  
              	public void onClick(DialogInterface dialog, int which) 
        		{
    	        }
             });
        	
        	dialogbuilder.create().show();
        	
        	break;
     
        default:
        	break;
        }
		
		// Both handled items fall through to here, so the superclass still sees every selection.
		return super.onOptionsItemSelected(item);
	}

 
	
}
