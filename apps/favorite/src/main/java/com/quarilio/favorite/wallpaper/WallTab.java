/*
 * Builds a two-tab host, with a local wallpaper grid and an image library, after warning when
 * external storage is not mounted. Before building the tabs it sets the shared local wallpaper
 * path from the app version. Its options menu offers three ways to share a store link built from
 * the package name and a way to open the settings screen.
 */
package com.quarilio.favorite.wallpaper;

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

import com.quarilio.favorite.R;
import com.quarilio.favorite.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * Static, so other classes can reach the current host; it holds the last created instance until
	 * that instance is destroyed.
	 */
	public static TabHost tabHost = null;
	/**
	 * Menu id of the share item; the settings item uses 1006.
	 */
	private final int MENU_SHARE = 0;
	private int iNowTab = 0, iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When external storage is not mounted, an alert is shown whose OK button finishes the
		// activity; the rest of setup still runs.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder
					.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must precede initTab, because window features have to be requested before content is
		// set, and TabActivity's getTabHost installs a content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Set before initTab starts the tab activities.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Intent gridIntent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local), getResources().getDrawable(R.drawable.albumwp))
				.setContent(gridIntent));
		Intent libIntent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down), getResources().getDrawable(R.drawable.wplib))
				.setContent(libIntent));
	}

	@Override
	protected void onDestroy() {
		// Checking identity first means destroying an older instance leaves a newer instance's
		// host in place.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; this method always returns true.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Handlers are chosen by the position of the tapped entry in
					// R.array.select_share_methods: 0 opens an SMS draft, 1 a send chooser, and 2
					// the browser's share.
					switch (which) {
					case 0:
						Intent viewIntent = new Intent("android.intent.action.VIEW");
						viewIntent.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " http://market.android.com/details?id="
								+ getPackageName());
						viewIntent.setType("vnd.android-dir/mms-sms");
						startActivity(viewIntent);
						break;
					case 1:
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						sendIntent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
						startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.txt_choice)));
						break;
					case 2:
						String url = "http://market.android.com/details?id=" + getPackageName();
						Browser.sendString(WallTab.this, url);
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
