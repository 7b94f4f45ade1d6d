/*
 * Hosts two tabs, a local wallpaper grid and an image library, inside a full-screen TabActivity,
 * and keeps its TabHost in a static field that other code can reach. Before the tabs are built, it
 * points DefUtils.strWallLocal at the wallpaper folder for the running app version. The options
 * menu shares the app's store link by SMS, by a send chooser or through the browser, or opens the
 * settings screen.
 */
package com.quarilio.touchHeart.wallpaper;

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

import com.quarilio.touchHeart.R;
import com.quarilio.touchHeart.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * Set in initTab and cleared in onDestroy only while it still refers to this activity's host,
	 * so the host of another instance is left in place.
	 */
	public static TabHost tabHost = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without mounted external storage the dialog is shown and its OK button finishes the
		// activity; the setup below still runs in the meantime.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);

			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(getResources()
					.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		super.onCreate(savedInstanceState);
		// 设置全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 除掉Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 本地路径
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Builds the wallpaper path, then "version", then the app version, each followed by a
		// separator.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		
		initTab();
	}

	private void initTab() {
		// 创建tabhost
		tabHost = getTabHost();
		tabHost.getTabWidget();

		// 创建每个tab对应的activity的意图
		Intent intentMy = new Intent(this, WallGridActivity.class);
		Intent intentLib = new Intent(this, ImageLibrary.class);
		
		// The tags "MyFaorite" and "MyLib" identify the tabs; the first tab added is shown by
		// default.
		tabHost.addTab(tabHost.newTabSpec("MyFaorite").setIndicator(
				getString(R.string.tab_wall_local),
				getResources().getDrawable(R.drawable.albumwp)).setContent(
				intentMy));
		
		tabHost.addTab(tabHost.newTabSpec("MyLib").setIndicator(
				getString(R.string.tab_wall_down),
				getResources().getDrawable(R.drawable.wplib)).setContent(
				intentLib));
	}

	/**
	 * Item ids matched in onOptionsItemSelected: 0 for sharing and 1006 for settings.
	 */
	private final int MENU_SHARE = 0;

	@Override
	protected void onDestroy() {
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting)
				.setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super result is ignored and true is always returned, so every item counts as
		// handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case MENU_SHARE: {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);

			dialog.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							// which indexes R.array.select_share_methods, so the array order has
							// to stay: 0 opens the SMS composer with the link in sms_body, 1 a
							// send chooser with subject and link, and 2 hands the link to
							// Browser.sendString.
							switch (which) {
							case 0:
								Intent msgIntent = new Intent(
										Intent.ACTION_VIEW);
								msgIntent
										.putExtra(
												"sms_body",
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_mailsubject)
														+ " http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
								msgIntent.setType("vnd.android-dir/mms-sms");
								WallTab.this.startActivity(msgIntent);
								break;
							case 1:
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_mailsubject));
								i
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												"http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());

								WallTab.this.startActivity(Intent
										.createChooser(
												i,
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(WallTab.this, "http://market.android.com/details?id="+ WallTab.this .getPackageName());
								break;

							default:
								break;
							}
						}
					});
			dialog.create().show();
			break;
		}
		case 1006:
			Intent intent = new Intent(WallTab.this, SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}
}
