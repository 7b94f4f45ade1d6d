/*
 * Builds a full-screen tab container with two tabs, one for the local wallpaper grid and one for
 * the image library, each backed by its own activity. When external storage is not mounted, it
 * first shows a notice whose OK button closes the screen. It also stores the per-version wallpaper
 * folder in the shared DefUtils.strWallLocal field. A static tabHost exposes the host to other
 * classes until this instance is destroyed, and the options menu offers sharing the app's store
 * link or opening settings.
 */
package com.quarilio.hotSexy.wallpaper;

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

import com.quarilio.hotSexy.R;
import com.quarilio.hotSexy.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * Menu id for sharing; the settings item uses the literal 1006.
	 */
	private final int MENU_SHARE = 0;
	/**
	 * Static so other classes can reach the host; onDestroy clears it only while it still holds
	 * this instance's host, so a newer instance's value is kept.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;

	public void onCreate(Bundle savedInstanceState) {
		String sdStatus = Environment.getExternalStorageState();
		// Setup below still runs while the notice is shown; only pressing OK closes this screen.
		if (!sdStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));

			alertBuilder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WallTab.this.finish();
						}
					}).show();
		}
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Wallpaper location
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Resolves to wallpaper path + "version/" + app version + "/".
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		initTab();
	}

	private void initTab() {
		// Each tab hosts a whole activity started from its intent, and tabs appear in the order
		// added, so the local grid comes first.
		tabHost = getTabHost();
		tabHost.getTabWidget();

		// 个人的
		Intent albumIntent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(albumIntent));

		// 分类
		Intent wpIntent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(wpIntent));
	}

	@Override
	protected void onDestroy() {
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu
				.add(0, MENU_SHARE, 0, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of super is ignored and true is always returned, so every item counts as
		// handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			// The chosen row picks the method: 0 opens messaging with a filled-in body, 1 offers
			// any plain-text app through a chooser, and 2 hands the link to Browser.sendString.
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// ACTION_VIEW with the mms-sms type targets the messaging app; the
								// subject text and the store link built from the package name go
								// in the sms_body extra.
								Intent sendIntent = new Intent(
										Intent.ACTION_VIEW);
								sendIntent
										.putExtra(
												"sms_body",
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_mailsubject)
														+ " http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
								sendIntent.setType("vnd.android-dir/mms-sms");
								WallTab.this.startActivity(sendIntent);
								break;

							case 1:
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										WallTab.this
												.getResources()

												.getString(
														R.string.txt_mailsubject));
								intent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										"http://market.android.com/details?id="
												+ WallTab.this
														.getPackageName());
								WallTab.this.startActivity(Intent
										.createChooser(
												intent,
												WallTab.this.getResources()
														.getString(
																R.string.txt_choice)));
								break;
							case 2:
								Browser
										.sendString(
												WallTab.this,
												"http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
								break;
							}
						}
					});
			builder.create().show();
			break;

		case 1006:
			// Opens the settings screen as a separate activity.
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		}

		return true;
	}
}
