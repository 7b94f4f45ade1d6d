/*
 * Hosts two wallpaper tabs: WallGridActivity for local images first, then ImageLibrary for
 * downloads. Before building them, onCreate warns when external storage is not mounted and points
 * DefUtils.strWallLocal at the versioned local wallpaper folder. The options menu shares the app's
 * store link by SMS, through a send chooser or with Browser.sendString, or opens SettingActivity.
 */
package com.quarilio.DJ.wallpaper;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.quarilio.DJ.R;
import com.quarilio.DJ.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity{
	
	/**
	 * Static so other activities can reach the host; it holds the last created instance until that
	 * instance is destroyed.
	 */
	public static TabHost tabHost = null;
	
	/**
	 * Menu id for the share item; the settings item uses 1006.
	 */
	private final int MENU_SHARE = 0;
	private int iNowTab = 0;//-当前的tab
	private int iPreTab = 0;//-前一个tab
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tabs are still built when storage is missing; the activity finishes only when OK is
		// pressed.
		String strState = Environment.getExternalStorageState();
		if(!strState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice)
				.setIcon(R.drawable.toast_warnning);
			builder.setMessage(getString(R.string.msg_nosdcard))
					.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog,int which) {
							finish();
						}
					
					}).show();
		}
		
		super.onCreate(savedInstanceState);
				
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Requested before initTab, since getTabHost installs the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//-设置本地图片目录
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The folder is keyed by the app version read just above.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion  + File.separator;
		
		initTab();
	}

	
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		
		//-本地
        Intent intent1 = new Intent(this,WallGridActivity.class);
        tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent1)
        );
		//-下载
		Intent intent2 = new Intent(this,ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),getResources().getDrawable(R.drawable.wplib))
				.setContent(intent2)
		);
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only while the field still holds this instance's host, so a newer instance's
		// host is kept.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE,MENU_SHARE,Menu.NONE,R.string.menu_share).setIcon(R.drawable.ic_menu_share);
    	menu.add(Menu.NONE,1006,Menu.NONE,R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns true whatever the item, so every selection counts as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case MENU_SHARE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
				
				builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which)
		            {
		        		// which indexes R.array.select_share_methods: 0 opens SMS, 1 opens a send
		        		// chooser and 2 calls Browser.sendString.
		        		switch(which){
		        		case 0:
		        	    	Intent smsIntent = new Intent("android.intent.action.VIEW");
		        	    	// The SMS body is the subject text followed by the store link built
		        	    	// from the package name.
		        	    	smsIntent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " http://market.android.com/details?id=" + getPackageName());
		        	    	smsIntent.setType("vnd.android-dir/mms-sms");
		        	    	startActivity(smsIntent);
		        	    	break;
		        		case 1:
		        			Intent shareIntent = new Intent("android.intent.action.SEND");
		        			shareIntent.setType("text/plain");
		        			shareIntent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.txt_mailsubject));
		         			shareIntent.putExtra("android.intent.extra.TEXT", "http://market.android.com/details?id=" + getPackageName());
		        			startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.txt_choice)));
		        			break;
		        		case 2:
		        			Browser.sendString(WallTab.this,"http://market.android.com/details?id=" + getPackageName());
		        			break;
		        		}
		            }
				});
				
				builder.create().show();
				break;
			case 1006:
				Intent intent = new Intent(this, SettingActivity.class);
		    	startActivity(intent);
				break;
		}
		return true;
	}

}
