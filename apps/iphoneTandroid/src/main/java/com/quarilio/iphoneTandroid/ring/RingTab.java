/*
 * Shows a two-tab screen, each tab hosting its own activity, and adds an options menu with two
 * actions. Share opens a list dialog that sends a store link to this app by SMS, by email or
 * through the browser's share feature. Unset ringtone opens a single-choice dialog whose selection
 * is kept in a static field and applied to the ringer mode only when OK is pressed.
 */
package com.quarilio.iphoneTandroid.ring;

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

import com.quarilio.iphoneTandroid.R;

public class RingTab extends TabActivity {

	/**
	 * These ids are both passed to menu.add and matched in onOptionsItemSelected, so they must
	 * stay distinct.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;
	
	/**
	 * Carries the radio selection from the single-choice listener to the OK listener; being
	 * static, it is shared by every instance of this activity.
	 */
	private static int iChoice = 0; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTab();
	}
	
	private void initTab(){
        // Tabs appear in the order they are added, and each tab launches the activity named by its
        // intent.
        TabHost ringTab = getTabHost();
        Intent ringIntent;
        
        ringIntent = new Intent(this, RingdroidActivity.class);
        ringTab.addTab(ringTab.newTabSpec("LOCALRING").setIndicator(
        		getString(R.string.tab_ring_local),getResources().getDrawable(R.drawable.albumring))
        		.setContent(ringIntent));
        
        ringIntent = new Intent(this, RingLibrary.class);
        ringTab.addTab(ringTab.newTabSpec("RINGLIB").setIndicator(
        		getString(R.string.tab_ring_down),getResources().getDrawable(R.drawable.ringlib))
        		.setContent(ringIntent));
	}
	
	/* 创建菜单项 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(R.drawable.ic_menu_mute);
		
	return super.onCreateOptionsMenu(menu);
		
	}

	/* 当选择了菜单项后处理动作 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case MENU_SHARE:
				/* new出针对弹出框（AlertDialog）的实例 */
				AlertDialog.Builder shareDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
				
				/* 插入列表 */
				shareDialog.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
	
	
				/* 单击以后处理动作 */
				public void onClick(DialogInterface dialog, int which){
					// which is the index into R.array.select_share_methods: 0 is SMS, 1 is email,
					// 2 is the browser share; any other index does nothing. Each link is built
					// from getPackageName.
					switch (which){
					case 0:
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			            smsIntent.putExtra("sms_body","http://market.android.com/details?id=" + getPackageName());
			            /* 设置短消息选项卡 */
			            smsIntent.setType("vnd.android-dir/mms-sms");
			            startActivity(smsIntent);
			            break;
					case 1:
						Intent emailIntent = new Intent(Intent.ACTION_SEND);  
						emailIntent.setType("text/plain");  
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());  
						// The chooser lets the user pick which app sends the mail, under the
						// txt_choice title.
						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.txt_choice)));  
						break;
					case 2:
						Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
					}
				}
				});
				
				shareDialog.create().show();
				
				break;
				
			case MENU_UNSET_RINGTONE:
				
				/* 对话框默认选中第一项，选择值与之保持一致 */
				iChoice = 0;
				AlertDialog.Builder selectDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.type_notification)
				.setTitle(getResources().getString(R.string.alertdialog_select));
			/* 插入单选按钮组 */
				selectDialog.setSingleChoiceItems(R.array.select_unset_ringtone, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						// Only records the pick; nothing changes until OK is pressed.
						iChoice = which;
					}
			
				});
				selectDialog.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						// For example, picking the second item sets iChoice to 1, so the ringer
						// goes silent; any index beyond 1 leaves the mode unchanged.
						switch(iChoice){
						case 0:
							audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							break;
						case 1:
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							break;
						default:
							break;
						}
					}
			
				});
				selectDialog.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener(){
					// Cancel only dismisses the dialog; the stale iChoice is reset the next time
					// it opens.
					public void onClick(DialogInterface dialog, int which){
			
					}

				});
				
				selectDialog.create().show();
				
				break;
					
		}
		// Both handled and unhandled items fall through to the superclass, and its result is what
		// gets returned.
		return super.onOptionsItemSelected(item);
	}
}
