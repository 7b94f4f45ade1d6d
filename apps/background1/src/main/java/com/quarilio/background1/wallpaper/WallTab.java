/*
 * Tab screen with two tabs, each hosting an activity: a grid of locally saved wallpapers and a
 * downloadable image library. onCreate warns with a dialog when external storage is not mounted,
 * then goes full screen, points the static DefUtils.strWallLocal at a per-app-version folder and
 * builds the tabs. The static tabHost is public and is cleared in onDestroy only when it still
 * refers to this activity's host. The options menu shares a market link by SMS, email or browser,
 * or opens settings.
 */
package com.quarilio.background1.wallpaper;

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

import com.quarilio.background1.R;
import com.quarilio.background1.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	private final int MENU_SHARE = 0;
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;

	public void onCreate(Bundle savedInstanceState) {
		// The dialog is only a notice: onCreate still runs to the end, and the activity finishes
		// when OK is pressed.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);

			builder = builder.setMessage(getString(R.string.msg_nosdcard));
			builder
					.setPositiveButton(
							getResources().getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}

		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before any content view is installed, which getTabHost in
		// initTab does.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Sets the shared static path to strWallPath + "version/" + app version + "/" before the
		// tabs are created.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		// 打开本地收藏的桌面
		Intent gridIntent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(gridIntent));
		// 打开下载库
		Intent intentlib = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(intentlib));
	}

	@Override
	protected void onDestroy() {
		// Clears the static only when it still points at this instance's host, so a host set by a
		// newer WallTab is not wiped.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	/**
	 * 创建菜单项
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// 分享
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		// 设置
		menu.add(Menu.NONE, 1006, Menu.NONE,
				R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Calls super first, then handles the item, and returns true for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// which indexes R.array.select_share_methods: 0 opens SMS, 1 opens an
							// email chooser, 2 calls Browser.sendString; other values do nothing.
							switch (which) {
							case 0:
								Intent smsIntent1 = new Intent(Intent.ACTION_VIEW);
								smsIntent1.putExtra("sms_body",
										getResources().getString(
												R.string.txt_mailsubject)
												+ " http://market.android.com/details?id="
												+ getPackageName());
								smsIntent1.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent1);
								break;
							case 1:
								Intent emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								emailIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												"http://market.android.com/details?id="
														+ getPackageName());
								startActivity(Intent
										.createChooser(
												emailIntent,
												getResources().getString(
														R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(WallTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
								break;
							default:
								break;
							}
						}
					});
			builder.create().show();
			break;
		// 1006 is the settings item added in onCreateOptionsMenu.
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}
}
