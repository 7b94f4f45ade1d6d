/*
 * Hosts two tabs, the local wallpaper grid and the wallpaper library, and publishes its TabHost in
 * a static field that is cleared only by the WallTab that set it. Before building the tabs,
 * onCreate warns when external storage is not mounted and sets DefUtils.strWallLocal to a folder
 * named after the app version. The options menu offers settings and sharing of the store link by
 * SMS, by a send chooser, or through Browser.sendString.
 */
package com.quarilio.popularWP.wallpaper;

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

import com.quarilio.popularWP.R;
import com.quarilio.popularWP.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

/**
 * 桌面壁纸界面
 */
public class WallTab extends TabActivity {
	/**
	 * Static so other screens can switch tabs. It holds the host of the most recently created
	 * WallTab until that WallTab is destroyed.
	 */
	public static TabHost tabHost = null;
	/**
	 * Share uses menu id 0 and settings uses 1006; both ids are matched in onOptionsItemSelected.
	 */
	private final int MENU_SHARE = 0;

	private int iNowTab = 0;
	private int iPreTab = 0;

	/**
	 * The no-SD-card dialog is built before super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 判断是否拥有SD卡
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			// The dialog does not block; the tabs are still built, and the activity finishes only
			// when OK is pressed.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}

		super.onCreate(savedInstanceState);

		// requestWindowFeature comes before initTab touches the tab host, because window features
		// must be requested before content is added.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Set before initTab builds the tabs, so the path is in place before either tab activity
		// is started.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		initTab();
	}

	/**
	 * 初始化
	 */
	private void initTab() {

		tabHost = getTabHost();
		tabHost.getTabWidget();
		Intent intent = null;
		// 我的壁纸
		intent = new Intent(this, WallGridActivity.class);
		// The first tab added is the one shown at start.
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));

		// 壁纸库
		intent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(intent));
	}

	@Override
	protected void onDestroy() {
		// Clears the static host only if it still points at this activity, so a newer WallTab
		// keeps its own.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting)
				.setIcon(R.drawable.ic_menu_set);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored and true is always returned.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// which follows the entry order of select_share_methods: 0 opens the
							// SMS composer, 1 opens a send chooser, 2 uses Browser.sendString.
							switch (which) {
							case 0:
								// Opens the messaging app with a body made of the mail subject
								// text and the store link built from the package name.
								Intent smsIntent = new Intent(
										"android.intent.action.VIEW");
								smsIntent
										.putExtra(
												"sms_body",
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_mailsubject)
														+ " http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
								smsIntent.setType("vnd.android-dir/mms-sms");
								WallTab.this.startActivity(smsIntent);
								break;
							case 1:
								Intent shareIntent = new Intent(
										"android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent
										.putExtra(
												"android.intent.extra.SUBJECT",
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_mailsubject));
								shareIntent
										.putExtra(
												"android.intent.extra.TEXT",
												"http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
								WallTab.this
										.startActivity(Intent
												.createChooser(
														shareIntent,
														WallTab.this
																.getResources()
																.getString(
																		R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(WallTab.this,
										"http://market.android.com/details?id="
												+ WallTab.this.getPackageName());
								break;
							}
						}
					});
			builder.create().show();
			break;
		// Settings is the last case, so no break is needed.
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		}
		return true;
	}
}
