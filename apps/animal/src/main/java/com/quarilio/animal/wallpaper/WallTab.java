/*
 * Hosts two tabs, one for local wallpapers and one for an image library, each backed by its own
 * activity. If external storage is not mounted, an alert is shown whose OK button finishes the
 * activity, while setup goes on behind it. onCreate also sets DefUtils.strWallLocal to a
 * per-version wallpaper folder before the tabs are built. The options menu offers sharing the
 * app's store link by SMS, a send chooser or the browser share, and opens settings.
 */
package com.quarilio.animal.wallpaper;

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

import com.quarilio.animal.R;
import com.quarilio.animal.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * Zero is also the first case in onOptionsItemSelected's switch, so it must stay distinct from
	 * MENU_SETTING.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_SETTING = 1006;
	/**
	 * Static so other activities can reach the tab host; it holds the last one created until that
	 * one is destroyed.
	 */
	public static TabHost tabHost = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(
					R.string.title_notice).setIcon(R.drawable.toast_warnning);
			alertBuilder.setMessage(getString(R.string.msg_nosdcard));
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
		// The no-title request comes before initTab adds any tab content, which
		// requestWindowFeature requires.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Resulting form: wallpaper path, then "version", then the app version string, each
		// followed by a separator.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent intent;
		{
			intent = new Intent(this, WallGridActivity.class);
			// The tag strings identify the tabs; the first tab added is the one shown at start.
			tabHost.addTab(tabHost
					.newTabSpec("MyFaorite")
					.setIndicator(getString(R.string.tab_wall_local),
							getResources().getDrawable(R.drawable.albumwp))
					.setContent(intent));
		}
		{
			intent = new Intent(this, ImageLibrary.class);
			tabHost.addTab(tabHost
					.newTabSpec("MyLib")
					.setIndicator(getString(R.string.tab_wall_down),
							getResources().getDrawable(R.drawable.wplib))
					.setContent(intent));
		}
	}

	@Override
	protected void onDestroy() {
		// The host is only cleared if it still belongs to this activity, so destroying an older
		// WallTab does not wipe a newer one's host.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, MENU_SETTING, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; returning true marks every item as handled.
		super.onOptionsItemSelected(item);
		int itemId = item.getItemId();
		switch (itemId) {
		case MENU_SHARE:
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					this).setTitle(R.string.alertdialog_share);
			// The order of select_share_methods maps to which = 0, 1 and 2; any other index just
			// returns.
			builder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							switch (which) {
							default:
								return;
							case 0:
								Intent intent1 = new Intent(
										Intent.ACTION_VIEW);
								// The SMS body is the mail-subject text followed by the store link
								// built from this package name.
								intent1.putExtra("sms_body", WallTab.this
										.getResources().getString(
												R.string.txt_mailsubject)
										+ " http://market.android.com/details?id="
										+ WallTab.this.getPackageName());
								intent1.setType("vnd.android-dir/mms-sms");
								WallTab.this.startActivity(intent1);
								return;
							case 1:
								// Plain-text send with the subject and link, offered through a
								// chooser titled with txt_choice.
								Intent intent2 = new Intent(Intent.ACTION_SEND);
								intent2.setType("text/plain");
								intent2.putExtra(Intent.EXTRA_SUBJECT,
										WallTab.this.getResources().getString(
												R.string.txt_mailsubject));
								intent2.putExtra(Intent.EXTRA_TEXT,
										"http://market.android.com/details?id="
												+ WallTab.this.getPackageName());
								WallTab.this.startActivity(Intent
										.createChooser(
												intent2,
												WallTab.this
														.getResources()
														.getString(
																R.string.txt_choice)));
								return;
							case 2:
								// Passes the store link to the platform's share-a-string helper.
								Browser.sendString(
										WallTab.this,
										"http://market.android.com/details?id="
												+ WallTab.this.getPackageName());
								return;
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
