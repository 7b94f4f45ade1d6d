/*
 * Hosts two tabs, one running WallGridActivity and one running ImageLibrary. When external storage
 * is not mounted, it first shows a dialog whose OK button finishes the activity. Before adding the
 * tabs it points the shared DefUtils.strWallLocal at a versioned folder under
 * DefUtils.strWallPath. The options menu shares the app's store page or opens SettingActivity.
 */
package com.quarilio.Tattoo.wallpaper;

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

import com.quarilio.Tattoo.R;
import com.quarilio.Tattoo.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * Menu id for sharing; the settings item uses the literal 1006.
	 */
	private final int MENU_SHARE = 0;

	/**
	 * Static so other classes can reach the tab host; it holds the most recently created instance
	 * until that instance is destroyed.
	 */
	public static TabHost tabHost = null;

	private int iNowTab = 0;
	private int iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog does not stop onCreate; the activity finishes only when the user taps OK.
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder tAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice)
					.setIcon(R.drawable.toast_warnning);
			tAlert.setMessage(getString(R.string.msg_nosdcard))
					.setPositiveButton(
							getResources().getString(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									WallTab.this.finish();
								}
							}).show();
		}

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());

		// Built from the app version as strWallPath + "version/" + version + "/", and set before
		// the tabs are added.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator
				+ strVersion + File.separator;

		initTab();
	}

	private void initTab() {
		// Stored in the static field so other classes can reach this host.
		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent intent = new Intent(WallTab.this, WallGridActivity.class);

		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));

		intent = new Intent(WallTab.this, ImageLibrary.class);

		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(intent));
	}

	@Override
	protected void onDestroy() {
		// Clear only if the static field still holds this instance's host, so a newer instance's
		// host is kept.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);

		menu.add(Menu.NONE, 1006, 0, R.string.title_setting)
				.setIcon(R.drawable.ic_menu_set);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including unhandled ones.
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
							// which indexes R.array.select_share_methods in order. 0 opens an SMS
							// compose with the subject text plus store link, 1 opens a plain-text
							// send chooser with subject and link, and 2 passes only the link to
							// Browser.sendString.
							switch (which) {
							case 0:
								Intent smsIntent = new Intent(
										"android.intent.action.VIEW");
								smsIntent.putExtra(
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
								WallTab.this.startActivity(Intent
										.createChooser(
												shareIntent,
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
								break;
							}
						}
					});
			builder.create().show();

			break;

		case 1006:
			// Id 1006 opens SettingActivity.
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}
}
