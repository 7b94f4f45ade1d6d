/*
 * Builds a two-tab screen that hosts a local ringtone activity and an online download activity,
 * and adds two options-menu actions. The share action opens a list dialog, and the tapped row
 * decides how a store link built from this app's package name is sent: as an SMS body, as mail
 * text through a chooser, or through Browser.sendString. The second action opens a single-choice
 * dialog; the static iChoice carries the tapped row from that list's listener to the OK listener,
 * which sets the system ringer mode.
 */
package com.quarilio.SMS.ring;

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

import com.quarilio.SMS.R;

public class RingTab extends TabActivity{
    /**
     * Static, so every instance shares one value; only the two dialog listeners write and read it.
     */
    private static int iChoice;
    /**
     * These ids are what onOptionsItemSelected switches on, so the two values must stay distinct.
     */
    private final int MENU_SHARE = 0;//分享
	private final int MENU_UNSET_RINGTONE = 1;//取消来电铃声
	/**
	 * android_app-tab实现
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initTab();
	}
	
	private void initTab()
	{
		// Each tab's content is an Intent, so each tab hosts a whole activity rather than a view.
		TabHost tabHost = getTabHost();

		//本地铃声选择-------------
		Intent intentRingdroid = new Intent(this, RingdroidActivity.class);
		// The tag string identifies this tab for lookups by tag; the indicator pairs a label with
		// an icon.
		TabHost.TabSpec tpeRingdroid = tabHost.newTabSpec("LOCALRING")
				.setIndicator(this.getString(R.string.tab_ring_local),getResources().getDrawable(R.drawable.albumring))     //标签
				.setContent(intentRingdroid);
		tabHost.addTab(tpeRingdroid);
		//----------------------------
		
		//铃声在线下载---------------------
		Intent inRingLibrary = new Intent(this,RingLibrary.class);
		TabHost.TabSpec tpeRingLibrary = tabHost.newTabSpec("RINGLIB")
				 .setIndicator(this.getString(R.string.tab_ring_down),getResources().getDrawable(R.drawable.ringlib))     //标签
		         .setContent(inRingLibrary);
	   
		// Tabs appear in the order they are added, so the local tab comes first and the download
		// tab second.
		tabHost.addTab(tpeRingLibrary);
		//----------------------------
		
		
	}	
	
	/**
	 * 创建选择菜单项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0,R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0,R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
    *选择菜单项事件响应
    */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
                AlertDialog.Builder builder = new AlertDialog.Builder(RingTab.this)
                .setTitle(R.string.alertdialog_share);
                    // The value of which is a row index into the select_share_methods array; rows
                    // 0 to 2 are handled, and any other index does nothing.
                    builder.setItems(R.array.select_share_methods, new android.content.DialogInterface.OnClickListener() {
		       		     public void onClick(DialogInterface dialog, int which) {
                             switch(which){
                                case 0:{// 短信
                                       Intent intent = new Intent(Intent.ACTION_VIEW);
                                       // The sms_body extra prefills the message text, and the
                                       // mms-sms type routes the intent to a messaging app.
                                       intent.putExtra("sms_body", "http://market.android.com/details?id=" + RingTab.this.getPackageName()); 
                                       intent.setType("vnd.android-dir/mms-sms");   
                                       RingTab.this.startActivity(intent); 
                             }
                             break;   
                             
                             case 1:{// 邮箱
                             Intent intentMail = new Intent(Intent.ACTION_SEND);
                             intentMail.setType("text/plain");
                             intentMail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
                             intentMail.putExtra(Intent.EXTRA_TEXT,"http://market.android.com/details?id=" + RingTab.this.getPackageName());
                             // Wrapping the intent in a chooser lets the user pick the mail app
                             // each time, titled by txt_choice.
                             RingTab.this.startActivity(Intent.createChooser(intentMail,getResources().getString(R.string.txt_choice)));                   	   
                             }
                             break;
                                                             
                             case 2:{
                            	 Browser.sendString(RingTab.this,"http://market.android.com/details?id="+ RingTab.this.getPackageName());
                             }
                             break;                    
		       		     
		       		     }
		       		     }
		       		 });
                    builder.create().show();
		       	   
                    // This break keeps the share case from running into the ringer dialog code.
                    break;

		case MENU_UNSET_RINGTONE:
			    AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
			    .setIcon(R.drawable.type_notification)
			    .setTitle(getResources().getString(R.string.alertdialog_select));
			    
			    // Row 0 is shown checked at open, so iChoice starts at 0 to match it; if the
			    // user taps nothing, OK uses row 0.
			    iChoice = 0;
			    dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,new android.content.DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int which)
			        {
			            // iChoice is reset to 0 when each dialog opens and then holds the last
			            // tapped row, so OK acts on the row shown checked.
			            iChoice = which;
			        }
			 
			    });
			    
			    dialogbuilder.setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener(){			 
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	// The service is looked up when OK is pressed, not when the dialog is
			        	// built.
			        	AudioManager audioManager =(AudioManager)RingTab.this.getSystemService(
			        			Context.AUDIO_SERVICE);
				        
			        	// Row 0 sets vibrate and row 1 sets silent; any other value leaves the
			        	// ringer mode unchanged.
			        	switch(iChoice){
			        	case 0://震动
			        		 audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			        		 break;
			        		 
			        	case 1://静音
	                         audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	    	                 break;
			        	}
		                  

			        }
			       
			    });
			   
			    // The empty listener only gives the button a label; pressing it closes the dialog
			    // and changes nothing.
			    dialogbuilder.setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener(){
			       
			        public void onClick(DialogInterface dialog, int which)
			        {
			           
			        }
			       
			    });
			    dialogbuilder.create().show();			 
			 
		}
		
		 // Reached for every item, handled or not, so the value returned is always the
		 // superclass's result.
		 return super.onOptionsItemSelected(item);
	}
	}
