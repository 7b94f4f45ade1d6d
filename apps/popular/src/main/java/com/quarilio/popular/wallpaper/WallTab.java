/*
 * Hosts the wallpaper section as two tabs, WallGridActivity for local wallpapers and ImageLibrary
 * for downloads, with options-menu entries for settings and for sharing the app. onCreate first
 * checks that external storage is mounted and, if not, shows a notice whose OK button finishes the
 * activity. It then stores the version-specific local wallpaper directory in DefUtils before
 * building the tabs. The TabHost is kept in a public static field, which onDestroy clears only if
 * it still belongs to this instance.
 */
package com.quarilio.popular.wallpaper;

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
import android.widget.TabWidget;

import com.quarilio.popular.R;
import com.quarilio.popular.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

	public static TabHost tabHost = null;

	private final int MENU_SHARE = 0;
	private int iNowTab = 0, iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Setup carries on while the notice is shown; the activity closes only when OK is pressed.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WallTab.this)
					.setTitle(R.string.title_notice).setIcon(R.drawable.toast_warnning); ;
			alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							WallTab.this.finish();
						}
					}).show();
		}

		super.onCreate(savedInstanceState);

		// The window feature is requested before initTab, whose getTabHost call attaches the tab
		// content.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// This shared static field is written before initTab creates the tabs.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();
		Intent intent;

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
		// Clears the static reference only while it points to this host, so the host of a newer
		// WallTab instance is left in place.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem mitemShare = menu.add(0, MENU_SHARE, 0, R.string.menu_share);
		mitemShare.setIcon(R.drawable.ic_menu_share);

		MenuItem mitemSetting = menu.add(0, 1006, 0,
				R.string.title_setting);
		mitemSetting.setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * super is called first, and true is returned for every item, including ids not handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem mi) {
		super.onOptionsItemSelected(mi);
		switch (mi.getItemId()) {

		case 1006: {
			Intent intent = new Intent();
			intent.setClass(WallTab.this, SettingActivity.class);
			startActivity(intent);
		}
			break;
		case MENU_SHARE: {

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			// Positions 0, 1 and 2 of select_share_methods map to an SMS draft, a chooser of send
			// targets with a subject and text, and Browser.sendString, so their order must match
			// that array.
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The SMS body joins the subject text with a store link built from
								// this package name.
								intent.putExtra("sms_body",
										getResources().getString(
												R.string.txt_mailsubject)
												+ " http://market.android.com/details?id="
												+ getPackageName());
								intent.setType("vnd.android-dir/mms-sms");
								startActivity(intent);
								break;
							case 1:
								Intent intent2 = new Intent(
										android.content.Intent.ACTION_SEND);

								intent2.setType("text/plain");
								intent2.putExtra(
										android.content.Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								intent2.putExtra(
										android.content.Intent.EXTRA_TEXT,
										"http://market.android.com/details?id="
												+ getPackageName());

								startActivity(Intent.createChooser(intent2,
										getResources().getString(
												R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(WallTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
								break;
							}
						}

					});
			builder.create().show();

			break;
		}

		}
		return true;
	}

}
