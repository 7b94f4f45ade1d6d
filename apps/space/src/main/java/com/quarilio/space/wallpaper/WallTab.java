/*
 * Hosts a two-tab screen, one tab for WallGridActivity and one for ImageLibrary, plus an options
 * menu for sharing the app's market link and for opening settings. Before the tabs are built, it
 * warns when external storage isn't mounted and sets the static local wallpaper path in DefUtils
 * to a version-specific folder.
 */
package com.quarilio.space.wallpaper;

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

import com.quarilio.space.R;
import com.quarilio.space.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

	/**
	 * Public and static, so any class can read it; onDestroy clears it only if it still holds this
	 * activity's tab host.
	 */
	public static TabHost tabHost = null;
	private final int MENU_SHARE = 0;
	private int iNowTab = 0, iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String stateSDcard = Environment.getExternalStorageState();
		// The dialog is shown, but onCreate continues and builds the tabs anyway; pressing OK
		// finishes the activity.
		if (!stateSDcard.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					WallTab.this).setTitle(R.string.title_notice).setIcon(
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
		// The title feature is requested before initTab builds the tabs, since
		// requestWindowFeature has to come before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Sets the shared static path before the tabs are created.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		initTab();
	}

	private void initTab() {

		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent intent = null;
		intent = new Intent(this, WallGridActivity.class);
		// Each tab hosts a whole activity through its intent; the tag strings identify the tabs.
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
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MENU_SHARE is 0 and settings uses 1006; onOptionsItemSelected switches on these ids.
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item after the superclass call.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {

		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							// which is the index into select_share_methods. 0 opens the SMS
							// composer with the link in sms_body, 1 offers a chooser for a
							// plain-text send with subject and link, and 2 passes the link to
							// Browser.sendString.
							switch (which) {

							case 0:
								Intent smsIntent = new Intent("android.intent.action.VIEW");
								smsIntent.putExtra("sms_body",
										getResources().getString(
												R.string.txt_mailsubject) + " "
												+ "http://market.android.com/details?id="
												+ getPackageName());
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;

							case 1:
								Intent shareIntent = new Intent(
										"android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										"android.intent.extra.SUBJECT",
										getResources().getString(
												R.string.txt_mailsubject));
								shareIntent.putExtra(
										"android.intent.extra.TEXT",
										"http://market.android.com/details?id=" + getPackageName());
								startActivity(Intent.createChooser(
										shareIntent,
										getResources().getString(
												R.string.txt_choice)));
								break;

							case 2:
								Browser.sendString(WallTab.this,
										"http://market.android.com/details?id=" + getPackageName());
								break;

							default:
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
	};
}
