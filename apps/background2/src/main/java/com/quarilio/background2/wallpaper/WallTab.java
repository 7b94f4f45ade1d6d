/*
 * Hosts a two-tab screen, one tab running WallGridActivity and the other ImageLibrary, and first
 * warns with a dialog that closes the activity when external storage is not mounted. Before the
 * tabs are built it points the shared DefUtils.strWallLocal at a folder named after the app
 * version. It publishes its TabHost through a static field that onDestroy clears. Its menu shares
 * the store link by SMS, a send chooser or the browser helper, or opens SettingActivity.
 */
package com.quarilio.background2.wallpaper;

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

import com.quarilio.background2.R;
import com.quarilio.background2.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

	/**
	 * Static so other classes can reach the tab host; onDestroy clears it only while it still
	 * refers to this activity's host.
	 */
	public static TabHost tabHost = null;

	private final int MENU_SHARE = 0;
	private int iNowTab = 0, iPreTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog does not stop onCreate, so the tabs are still built behind it until OK
		// finishes the activity.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(
					this).setTitle(R.string.title_notice).setIcon(
					R.drawable.toast_warnning);

			alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before any content is added, so it comes before initTab
		// adds the tabs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Set before initTab, so the versioned local wallpaper path is in place before the tab
		// contents start.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent intent = new Intent(this, WallGridActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));

		Intent instent2 = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(instent2));
	}

	@Override
	protected void onDestroy() {
		// The identity check keeps a newer WallTab that has already replaced the static host from
		// having it cleared.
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

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass sees the item first; the method then returns true, marking every item as
		// handled.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder shareBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);

			shareBuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the row picked from R.array.select_share_methods: 0 goes to
							// SMS, 1 to the send chooser, 2 to the browser share helper.
							switch (which) {

							case 0:
								Intent smsIntent = new Intent(
										Intent.ACTION_VIEW);
								smsIntent.putExtra(
										"sms_body",
										getResources().getString(
												R.string.txt_mailsubject)
												+ " http://market.android.com/details?id="
												+ getPackageName());
								// ACTION_VIEW with this MIME type opens the messaging app with the
								// sms_body text prefilled.
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;

							case 1:
								Intent intent = new Intent(
										android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								intent.putExtra(Intent.EXTRA_TEXT,
										"http://market.android.com/details?id="
												+ getPackageName());
								startActivity(Intent.createChooser(
										intent,
										getResources().getString(
												R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(
										WallTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
								break;
							}
						}
					});
			shareBuilder.create().show();
			break;

		case 1006:
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		}
		return true;
	}
}
