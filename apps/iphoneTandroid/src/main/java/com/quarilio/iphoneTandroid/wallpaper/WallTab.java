/*
 * Hosts two tabs, the local wallpaper grid and the downloadable image library, as a TabActivity.
 * Before the tabs are built it warns about missing external storage with a dialog whose OK button
 * finishes the screen. It also points DefUtils.strWallLocal at a folder specific to the app
 * version. The TabHost is published in a static field and cleared on destroy only while it still
 * belongs to this instance. The menu shares a store link by SMS, email or browser, or opens
 * settings.
 */
package com.quarilio.iphoneTandroid.wallpaper;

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

import com.quarilio.iphoneTandroid.R;
import com.quarilio.iphoneTandroid.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * 分享菜单的id
	 * 
	 */
   private final int MENU_SHARE = 0;
  
	

	public static TabHost tabHost = null;
    private int iNowTab = 0;
    private int iPreTab = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		String state = android.os.Environment.getExternalStorageState();    
		// The check only shows the dialog and does not stop setup; the activity finishes only when
		// OK is pressed.
		if (!state.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {  //如果sdcard不存在 
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_notice).setIcon(R.drawable.toast_warnning)
			.setMessage(getString(R.string.msg_nosdcard))
			.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WallTab.this.finish();
				}
			})
			.show();
		}
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示标题栏
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Sets a shared static path to strWallPath + "version" + separator + app version +
		// separator.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" +File.separator + strVersion + File.separator;
		
		initTab();
	}

	/**
	 * 初始化tabhost的内容
	 */
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		
		Intent gridIntent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),getResources().getDrawable(R.drawable.albumwp))
				.setContent(gridIntent));
		Intent libraryIntent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down), getResources().getDrawable(R.drawable.wplib))
				.setContent(libraryIntent));
	}



	@Override
	protected void onDestroy() {
		// Clears the static only when it still refers to this instance's host, so a newer
		// WallTab's host is not wiped.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	/*
	 * 功能： 工具菜单
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* add  Menu*/
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		// Id 1006 is the value matched in onOptionsItemSelected to open SettingActivity.
		menu.add(Menu.NONE, 1006, Menu.NONE, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * 功能： // 工具栏上项目选中的处理函数
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = null;
					    // The index follows the order of select_share_methods: 0 is SMS, 1 is
					    // email through a chooser, and 2 hands the link to Browser.sendString.
					    // Each option sends the same market link built from this package name.
					    switch(which){
				    	case 0: //phone
				    		//短信方式
				    		intent = new Intent(Intent.ACTION_VIEW);
				            intent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " http://market.android.com/details?id=" + getPackageName());    
				            intent.setType("vnd.android-dir/mms-sms");    
				            startActivity(intent);  
				    		break;
				    	case 1: //email
				    		//email发送方式
				            intent = new Intent(Intent.ACTION_SEND); 
				            intent.setType("text/plain"); 
				            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject)); 
				            intent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName()); 
				            startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_choice)));
				    		break;
				    	case 2: //web
			                Browser.sendString(WallTab.this, "http://market.android.com/details?id=" + getPackageName());
				    		break;
				    	default:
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
		
		// Returns true for every item, including ids it does not handle.
		return true;
	}
}
