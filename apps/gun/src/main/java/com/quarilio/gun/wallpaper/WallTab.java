/*
 * Hosts a two-tab wallpaper screen: a local wallpaper grid and an image library, each run as its
 * own activity. Before the tabs are built it checks external storage and sets the shared versioned
 * wallpaper path in DefUtils. Its menu offers sharing a store link by SMS, a send chooser or the
 * browser, and opening settings.
 */
package com.quarilio.gun.wallpaper;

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

import com.quarilio.gun.R;
import com.quarilio.gun.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

	/**
	 * This is exposed statically while the activity lives; onDestroy only clears it if it still
	 * refers to this activity's host.
	 */
	public static TabHost tabHost = null;
	/**
	 * Equals Menu.NONE, which is 0, and is matched in onOptionsItemSelected.
	 */
	private final int MENU_SHARE = Menu.NONE;
	private int iNowTab = 0;
	private int iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This check runs before super.onCreate.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			// The dialog does not stop creation; the activity only finishes once OK is pressed.
			AlertDialog.Builder builder = (new AlertDialog.Builder(this).setTitle(
					R.string.title_notice).setIcon(R.drawable.toast_warnning));
			builder = builder.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The global local-wallpaper path is set before initTab starts the tab activities.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent intent1 = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent1));
		Intent intent2 = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(intent2));
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static, so only our own host is cleared.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The superclass result is ignored, and the method returns true for every item.
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
					R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Choices follow the order of the select_share_methods array: 0 sends
							// an SMS with the subject text and the store link, 1 opens a
							// plain-text send chooser, and 2 hands the link to Browser.sendString.
							switch (which) {
							case 0:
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
								smsIntent
										.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;
							case 1:
								Intent sendIntent = new Intent(
										"android.intent.action.SEND");
								sendIntent.setType("text/plain");
								sendIntent
										.putExtra(
												"android.intent.extra.SUBJECT",
												getResources()
														.getString(
																R.string.txt_mailsubject));
								sendIntent
										.putExtra(
												"android.intent.extra.TEXT",
												"http://market.android.com/details?id="
														+ WallTab.this
																.getPackageName());
								startActivity(Intent
										.createChooser(
												sendIntent,
												getResources()
														.getString(
																R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(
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
		// Opens the settings screen.
		case 1006:
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		}
		return true;
	}
}
