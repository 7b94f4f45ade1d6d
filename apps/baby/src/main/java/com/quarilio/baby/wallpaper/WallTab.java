/*
 * Hosts two tabs: the local wallpaper grid and ImageLibrary. Before the tabs are built it sets
 * DefUtils.strWallLocal to a per-version folder; WallGridActivity scans that folder when it is
 * created. When external storage is not mounted, a notice is shown and the activity closes once OK
 * is pressed. The options menu offers sharing the store link, in three ways, and opening settings.
 */
package com.quarilio.baby.wallpaper;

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

import com.quarilio.baby.R;
import com.quarilio.baby.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

	/**
	 * Static, so other classes can reach the host. onDestroy clears it only while it still points
	 * at this instance's host, so a newer instance's value is kept.
	 */
	public static TabHost tabHost = null;
	private final int MENU_SHARE = 0;
	private int iNowTab = 0;
	private int iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate carries on past this check; the activity closes only when OK is pressed.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder build = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice)
					.setIcon(R.drawable.toast_warnning);
			build = build
					.setMessage(getString(R.string.msg_nosdcard));
			build.setPositiveButton(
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

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Must be set before initTab so the grid tab reads the versioned folder, strWallPath +
		// "version/" + version + "/".
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		initTab();

	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent IMyFaorite = new Intent(this, WallGridActivity.class);

		Intent IMyLib = new Intent(this, ImageLibrary.class);

		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(IMyFaorite));
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(IMyLib));

	}

	@Override
	protected void onDestroy() {
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// MENU_SHARE is 0 and settings is 1006; these ids are matched in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		menu.add(Menu.NONE, 1006, Menu.NONE,
				R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored, and this method returns true for every item.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_SHARE: {
			AlertDialog.Builder shareDialog = new AlertDialog.Builder(
					WallTab.this).setTitle(R.string.alertdialog_share);

			shareDialog.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes R.array.select_share_methods: 0 fills an SMS body, 1
							// sends subject and link through a chooser, 2 uses Browser.sendString;
							// any other index does nothing.
							switch (which) {
							case 0: {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra(
										"sms_body",
										getResources().getString(
												R.string.txt_mailsubject)
												+ " "
												+ "http://market.android.com/details?id="
												+ getPackageName());
								intent.setType("vnd.android-dir/mms-sms");
								startActivity(intent);
							}
								break;
							case 1: {
								Intent weiboShareIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								weiboShareIntent.setType("text/plain");
								weiboShareIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												getResources().getString(
														R.string.txt_mailsubject));

								weiboShareIntent
										.putExtra(
												android.content.Intent.EXTRA_TEXT,
												"http://market.android.com/details?id="
														+ getPackageName());
								WallTab.this.startActivity(Intent
										.createChooser(
												weiboShareIntent,
												getResources().getString(
														R.string.txt_choice)));
							}
								break;
							case 2: {
								Browser.sendString(
										WallTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
							}
								break;
							default:
								break;
							}
						}
					});
			shareDialog.create().show();
		}
			break;
		case 1006: {
			Intent intent = new Intent(this, SettingActivity.class);
			this.startActivity(intent);
		}
			break;
		default:
			break;
		}
		return true;
	}
}
