/*
 * Builds a two-tab screen in which each tab hosts another activity: one for local ringtones and
 * one for the online ring library. It also adds an options menu with two actions. Share opens a
 * list of three ways to send the app's store link: SMS, a send chooser, or the browser helper.
 * Unset shows a single-choice dialog, where the static iChoice records the tapped row and the OK
 * handler reads it to set the ringer to vibrate or silent.
 */
package com.quarilio.gun.ring;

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

import com.quarilio.gun.R;

/** 以TAB的方式显示屏幕，包括本地铃声和在线铃声下载等功能 */
public class RingTab extends TabActivity {

	/**
	 * Menu item ids are constant expressions, so the switch in onOptionsItemSelected can use them
	 * as case labels.
	 */
	private final int MENU_SHARE = Menu.NONE;
	private final int MENU_UNSET_RINGTONE = Menu.NONE + 1;
	/**
	 * Holds the row last picked in the unset dialog and is shared by the list listener and the OK
	 * listener; it is reset to 0 each time the dialog opens so it matches the preselected row.
	 */
	private static int iChoice;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTab();
    }
    
    private void initTab(){
    	TabHost tabHost = getTabHost(); // The activity TabHost
    	TabHost.TabSpec spec; 		// Resusable TabSpec for each tab
    	Intent intent; 				// Reusable Intent for each tab
    	
    	//局部铃声
    	intent = new Intent(RingTab.this,RingdroidActivity.class);
    	// Each tab's content is the activity named by the intent, and the tag string identifies
    	// the tab within the host.
    	spec = tabHost.newTabSpec("LOCALRING")
    		.setIndicator(getString(R.string.tab_ring_local),
    				getResources().getDrawable(R.drawable.albumring))
    		.setContent(intent);
    	tabHost.addTab(spec);
    	
    	//在线铃声下载
    	intent = new Intent(RingTab.this,RingLibrary.class);
    	spec = tabHost.newTabSpec("RINGLIB")
    		.setIndicator(getString(R.string.tab_ring_down),
    				getResources().getDrawable(R.drawable.ringlib))
    		.setContent(intent);
    	tabHost.addTab(spec);
    	
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, 0, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring)
				.setIcon(R.drawable.ic_menu_mute);

		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Both branches break and fall through to the super call, so its result is returned for
		// every item.
		switch (item.getItemId()) {
		case MENU_SHARE:
			// 分享
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the row index in select_share_methods, so rows 0 to 2 must
							// stay in SMS, mail, browser order.
							switch (which) {
							// 短信
							case 0:
								Intent smsIntent = new Intent(
										"android.intent.action.VIEW");
								smsIntent
										.putExtra(
												"sms_body",
												"http://market.android.com/details?id="
														+ getPackageName());
								// This MIME type targets the messaging compose screen, which reads
								// the sms_body extra.
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;
							// 邮件或者其它
							case 1:
								Intent mailIntent = new Intent(
										"android.intent.action.SEND");
								mailIntent.setType("text/plain");
								mailIntent.putExtra("android.intent.extra.SUBJECT",
										getResources().getString(
												R.string.txt_mailsubject));
								mailIntent
										.putExtra(
												"android.intent.extra.TEXT",
												"http://market.android.com/details?id="
														+ getPackageName());
								// The chooser lets the user pick any app that handles plain-text
								// SEND, not only mail.
								startActivity(Intent.createChooser(mailIntent,
										getResources().getString(
												R.string.txt_choice)));
								break;
							// 浏览器web
							case 2:
								Browser
										.sendString(
												RingTab.this,
												"http://market.android.com/details?id="
														+ getPackageName());
								break;
							}
						}
					});

			builder.create().show();
			break;
		case MENU_UNSET_RINGTONE:
			// 对话框默认选中第一项，选择也从第一项开始
			iChoice = 0;
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.type_notification)
					.setTitle(
							getResources().getString(
									R.string.alertdialog_select));
			dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone,
					0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							iChoice = which;
						}
					});
			dialogbuilder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
							// Rows 0 and 1 map to vibrate and silent; any other index leaves the
							// ringer mode unchanged.
							switch(iChoice){
							// 振动模式
							case 0:
								am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								break;
							// 静音模式
							case 1:
								am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								break;
							}
						}
					});
			dialogbuilder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel does nothing beyond letting the dialog close.
							return;
						}
					});
			dialogbuilder.create().show();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
}
