/*
 * Hosts a two-tab screen, one tab for the local wallpaper grid and one for the image library, each
 * launched as an activity inside the tab host. The options menu shares the app's store link by
 * SMS, email or browser, or opens settings. When external storage is not mounted, a notice is
 * shown whose OK button finishes the activity, while tab setup still runs behind it. Before the
 * tabs are built, the shared DefUtils.strWallLocal is set to a per-version folder under
 * DefUtils.strWallPath.
 */
package com.quarilio.terrorist.wallpaper;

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

import com.quarilio.terrorist.R;
import com.quarilio.terrorist.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	
	/**
	 * Public static and set in initTab; onDestroy clears it only when it still holds this
	 * activity's host, so a newer instance's value survives.
	 */
	public static TabHost tabHost=null;	
	private final int MENU_SHARE = 0;
	private int iNowTab = 0;
	private int iPreTab = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Shows a notice when external storage is not mounted. OK finishes the activity.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			// 弹出对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setIcon(R.drawable.toast_warnning);
			builder = builder.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					}).show();
		}

		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Local wallpaper folder becomes strWallPath followed by version/<app version>/, written
		// into a static field of DefUtils.
		DefUtils.strWallLocal = DefUtils.strWallPath+"version"+File.separator+ strVersion +File.separator;
		
		initTab();
	}

	
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
				
		Intent myFaoriteIntent = new Intent(this, WallGridActivity.class);
		// Each tab content is an Intent, so the tab host runs the target activity inside this one.
		tabHost.addTab(tabHost.newTabSpec("MyFaorite").setIndicator(
				getString(R.string.tab_wall_local),getResources().getDrawable(R.drawable.albumwp))
				.setContent(myFaoriteIntent));
		
		Intent siteIntent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
				getResources().getDrawable(R.drawable.wplib))
				.setContent(siteIntent));
	}		
	


	@Override
	protected void onDestroy() {
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE	, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Super runs first; every item then returns true whether or not it matched a case.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
	    case MENU_SHARE:
			// Alertdialog
			AlertDialog.Builder share_builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			share_builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:// sms
						// Uses the generic VIEW action with the mms-sms type and an sms_body extra
						// holding the subject text and store link.
						Intent in_sms = new Intent("android.intent.action.VIEW");
						in_sms.putExtra("sms_body",getResources().getString(R.string.txt_mailsubject) +" http://market.android.com/details?id=" + getPackageName());
						in_sms.setType("vnd.android-dir/mms-sms");
						startActivity(in_sms);
						break;
					case 1:// email
						Intent in_email = new Intent(Intent.ACTION_SEND);
						in_email.setType("text/plain");
						in_email.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));
						in_email.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
						// The chooser lets the user pick which app sends the plain-text message.
						startActivity(Intent.createChooser(in_email,getResources().getString(R.string.txt_choice)));
						break;
					case 2:// browser
						Browser.sendString(WallTab.this, "http://market.android.com/details?id=" + getPackageName());
						break;
					default:
						break;
					}
				}

			});
			share_builder.create().show();
			break;
	    // Id 1006 matches the settings item added in onCreateOptionsMenu.
	    case 1006:
	    	Intent intent = new Intent(this,SettingActivity.class);
	    	startActivity(intent);
			break;    			
		}
		return true;
	}
}
