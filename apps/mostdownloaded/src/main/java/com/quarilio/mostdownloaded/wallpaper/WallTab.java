/*
 * Hosts two tabs, local wallpapers in WallGridActivity and the downloadable library in
 * ImageLibrary, plus an options menu for sharing the app and opening settings. onCreate sets the
 * shared DefUtils.strWallLocal path before initTab creates the tabs. The host is published in the
 * static tabHost field for other classes and cleared on destroy.
 */
package com.quarilio.mostdownloaded.wallpaper;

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

import com.quarilio.mostdownloaded.R;
import com.quarilio.mostdownloaded.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	private final int MENU_SHARE = 0;
	private int iNowTab = 0;
	private int iPreTab = 0;
	public static TabHost tabHost = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without mounted external storage, a warning dialog is shown whose OK button finishes the
		// activity; the setup below still runs in the meantime.
		if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WallTab.this.finish();
						}
					}).show();
		}
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Requested before initTab, because window features must be set before the activity's
		// content is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Points the shared local wallpaper path at a per-version folder, e.g. strWallPath +
		// "version/<version>/".
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		initTab();
	}

	private void initTab() {
		Intent intent;
		tabHost = getTabHost();
		tabHost.getTabWidget();
		intent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));

		intent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(intent));
	}

	@Override
	protected void onDestroy() {
		// Clears the static field only if it still holds this instance's host, so a host published
		// by another WallTab is not dropped.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MENU_SHARE is 0 and settings uses 1006; both ids are matched in onOptionsItemSelected.
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder
					.setItems(R.array.select_share_methods,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Choice indexes follow the order of
									// R.array.select_share_methods. Choice 0 opens the SMS
									// composer with a prefilled body, 1 sends a subject and the
									// store link through a chooser, and 2 hands the link to
									// Browser.sendString.
									switch (which) {
									case 0:
										Intent intent1 = new Intent(
												"android.intent.action.VIEW");
										intent1
												.putExtra(
														"sms_body",
														WallTab.this
																.getResources()
																.getString(
																		R.string.txt_mailsubject)
																+ " http://market.android.com/details?id="
																+ WallTab.this
																		.getPackageName());
										intent1.setType("vnd.android-dir/mms-sms");
										startActivity(intent1);
										break;
									case 1:
										Intent intent2 = new Intent(
												"android.intent.action.SEND");
										intent2.setType("text/plain");
										intent2.putExtra(
												"android.intent.extra.SUBJECT",
												WallTab.this.getResources()
														.getString(
																R.string.txt_mailsubject));
										intent2
												.putExtra("android.intent.extra.TEXT",
														"http://market.android.com/details?id="
																+ WallTab.this
																		.getPackageName());
										startActivity(Intent
												.createChooser(
														intent2,
														WallTab.this
																.getResources()
																.getString(
																		R.string.txt_choice)));
										break;
									case 2:
										Browser.sendString(
												WallTab.this,
												"http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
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
		// Returns true for every item, which marks the selection as handled even for ids not
		// listed.
		return true;
	}
}
