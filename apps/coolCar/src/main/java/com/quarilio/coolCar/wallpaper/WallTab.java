/*
 * Hosts the wallpaper section as two tabs, a local grid and the image library, each run as its own
 * activity. Before setup it warns when external storage is not mounted and closes when the user
 * confirms. It also stores a version-specific local wallpaper folder in DefUtils for other classes
 * to read. The options menu shares the app's store link by SMS, a share chooser or the browser's
 * share helper, or opens settings. The TabHost is held in a public static field and cleared on
 * destroy only if it still belongs to this instance.
 */
package com.quarilio.coolCar.wallpaper;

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

import com.quarilio.coolCar.R;
import com.quarilio.coolCar.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	public static TabHost tabHost = null;

	private final int MENU_SHARE = 0;
	private static final int MENU_SETTING = 1006;

	private int iNowTab = 0;
	private int iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog is only shown; setup below still runs, and the activity finishes when the
		// user presses OK.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice).setIcon(
							R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before initTab, because getTabHost installs the content
		// view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Set before initTab, so the tab activities started afterwards see this path.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator
				+ strVersion + File.separator;
		
		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		Intent gridIntent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(gridIntent));
		Intent libraryIntent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(libraryIntent));
	}

	@Override
	protected void onDestroy() {
		// Clears the static only if a newer WallTab has not already replaced it.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_SETTING, 0, R.string.title_setting)
				.setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// The result of super is ignored; this method always reports the item as handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The three cases follow the order of entries in select_share_methods:
							// an SMS body, a send chooser with subject and text, and the browser's
							// share helper.
							switch (which) {
							case 0:
								Intent smsIntent = new Intent(
										"android.intent.action.VIEW");
								smsIntent.putExtra("sms_body", getResources().getString(
										R.string.txt_mailsubject)
										+ " http://market.android.com/details?id=" + getPackageName());
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;
							case 1:
								Intent shareIntent = new Intent(
										"android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent
										.putExtra(
												"android.intent.extra.SUBJECT",
												getResources()
														.getString(
																R.string.txt_mailsubject));
								shareIntent
										.putExtra(
												"android.intent.extra.TEXT",
												"http://market.android.com/details?id=" +getPackageName());
								startActivity(Intent.createChooser(
										shareIntent,
										getResources().getString(
												R.string.txt_choice)));
								break;
							case 2:
								String sendmail = "http://market.android.com/details?id=" + getPackageName();
								Browser.sendString(WallTab.this,
										sendmail);
								break;
							}
						}
					});
			builder.create().show();
			break;
		case MENU_SETTING:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);

			break;
		}
		return true;
	}
}
