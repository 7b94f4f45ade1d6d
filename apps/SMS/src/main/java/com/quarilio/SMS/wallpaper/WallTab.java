/*
 * Tab container for wallpapers, with one tab launching WallGridActivity and another launching
 * ImageLibrary. Before anything else it warns when external storage is not mounted and closes once
 * the warning is confirmed. It then records the version-specific local wallpaper folder in
 * DefUtils.strWallLocal. The TabHost is kept in a static field that is cleared on destroy, and the
 * options menu offers sharing the app and opening settings.
 */
package com.quarilio.SMS.wallpaper;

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

import com.quarilio.SMS.R;
import com.quarilio.SMS.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	
	private final int MENU_SHARE = 0;

	private int iNowTab = 0,iPreTab = 0;
	/**
	 * Static, so it is reachable without an instance; onDestroy clears it only while it still
	 * points at this activity's host, which leaves a newer instance's value intact.
	 */
	public static TabHost tabHost = null;
	
	public void onCreate(Bundle savedInstanceState) {
		
		// This runs before super.onCreate.
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_notice)
			.setIcon(R.drawable.toast_warnning)
			.setMessage(getString(R.string.msg_nosdcard))
			.setPositiveButton(getResources().getString(R.string.btn_ok), 
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
								finish();
						}
			}).show();
		}
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Built as strWallPath plus "version", a separator, the app version and a trailing
		// separator, then kept in a static field.
		DefUtils.strWallLocal= DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		initTab();
	}
	
	private void initTab()
	{	
		tabHost = getTabHost();
		tabHost.getTabWidget();
		
		Intent tab1Intent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(tab1Intent));		
		
		Intent tab2Intent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(tab2Intent));
	}
	
	@Override
	protected void onDestroy() {
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		// Id 1006 opens SettingActivity.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		switch(item.getItemId())
		{
			case MENU_SHARE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.alertdialog_share);
				builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The which index follows the entries of select_share_methods in order: 0
						// opens an SMS compose view with a prefilled body, 1 sends plain text
						// through a chooser, and 2 passes the link to Browser.sendString.
						switch (which){
						case 0:
							Intent smsIntent =new Intent("android.intent.action.VIEW");
							smsIntent.putExtra("sms_body", 
									getResources().getString(R.string.txt_mailsubject) + " http://market.android.com/details?id=" + getPackageName());
							smsIntent.setType("vnd.android-dir/mms-sms");
							startActivity(smsIntent);
							break;
						case 1:
							Intent shareIntent =new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.SUBJECT", 
									getResources().getString(R.string.txt_mailsubject));
							shareIntent.putExtra("android.intent.extra.TEXT", "http://market.android.com/details?id=" + getPackageName());
							startActivity(Intent.createChooser(
									shareIntent, getResources().getString(R.string.txt_choice)));
							break;
						case 2:
							Browser.sendString(WallTab.this, "http://market.android.com/details?id=" + getPackageName());
							break;
						}
					}
				});
				builder.create().show();				
				break;
				
			case 1006:
				Intent intent =new Intent(this, SettingActivity.class);
				startActivity(intent);
				break;
		
		}
		
		// Always reports the item as handled, including ids this switch ignores.
		return true;
	}
}
