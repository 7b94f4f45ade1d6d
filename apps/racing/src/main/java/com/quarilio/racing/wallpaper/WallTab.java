/*
 * Tabbed host with two tabs running WallGridActivity and ImageLibrary. onCreate warns when
 * external storage is not mounted, sets the versioned local wallpaper path in DefUtils, then
 * builds the tabs. The TabHost is exposed through a static field that onDestroy clears only while
 * it still belongs to this instance. The options menu offers sharing a store link built from the
 * package name, and opening settings.
 */
package com.quarilio.racing.wallpaper;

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

import com.quarilio.racing.R;
import com.quarilio.racing.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

@SuppressWarnings("deprecation")
public class WallTab extends TabActivity {

	/**
	 * Share item id; the settings item uses the literal 1006, which onOptionsItemSelected matches.
	 */
	private final int MENU_SHARE = 0;

	/**
	 * Public and static, so it is reachable without an instance; it stays null until initTab runs.
	 */
	public static TabHost tabHost = null;

	private int iNowTab = 0;
	private int iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A missing card only raises a dialog. The activity keeps starting, and finish runs only
		// when OK is pressed.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(getResources().getString(
					R.string.btn_ok), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// exit app
					finish();
				}
			}).show();
		}

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Local wallpaper directory built as wall path + "version/" + app version + "/", set
		// before initTab so it holds its value when the tab activities are created.
		DefUtils.strWallLocal = DefUtils.strWallPath
				+ "version" + File.separator + strVersion
				+ File.separator;
		initTab();
	}

	private void initTab() {

		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent gridIntent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite").setIndicator(
				getString(R.string.tab_wall_local),
				getResources().getDrawable(R.drawable.albumwp)).setContent(
				gridIntent));

		Intent libraryIntent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib").setIndicator(
				getString(R.string.tab_wall_down),
				getResources().getDrawable(R.drawable.wplib)).setContent(
				libraryIntent));

	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points at this activity's host, so the
		// host of a newer WallTab is not wiped.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(	R.drawable.ic_menu_share);
		menu.add(Menu.NONE, 1006, Menu.NONE,R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// super runs first but its result is ignored; this method always returns true.
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
			 
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into R.array.select_share_methods: 0 opens SMS with the
					// subject text plus the store link, 1 opens a plain-text send chooser, 2 uses
					// Browser.sendString. Any other value does nothing.
					switch (which) {
					case 0:
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.putExtra("sms_body",getResources().getString(R.string.txt_mailsubject) + " http://market.android.com/details?id=" + getPackageName());
						smsIntent.setType("vnd.android-dir/mms-sms");
						WallTab.this.startActivity(smsIntent);
						break;
					case 1:
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						sendIntent.putExtra(Intent.EXTRA_TEXT,"http://market.android.com/details?id=" + getPackageName());
						WallTab.this.startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.txt_choice)));
						break;
					case 2:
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
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		default:
			break;
		}
		return true;
	}

}
