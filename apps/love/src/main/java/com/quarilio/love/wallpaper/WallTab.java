/*
 * Hosts two tabs, the local wallpaper grid and the image library, each an activity started by
 * intent. Before the tabs are built, it warns when external storage is not mounted and sets
 * DefUtils.strWallLocal to a version-specific wallpaper folder. The static tabHost holds the host
 * while the activity lives, and the options menu offers sharing the store link by SMS, mail or
 * browser, and opens settings.
 */
package com.quarilio.love.wallpaper;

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

import com.quarilio.love.R;
import com.quarilio.love.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

	/**
	 * Public and static, set in initTab; onDestroy clears it only while it still holds this
	 * instance's host, so the host of a newer WallTab is kept.
	 */
	public static TabHost tabHost = null;

	private final int MENU_SHARE = 0;
	private int iNowTab=0, iPreTab=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without mounted external storage, a notice is shown and OK closes the activity, but
		// creation continues underneath.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WallTab.this)
			.setTitle(R.string.title_notice)
			.setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
				alertBuilder
				.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							WallTab.this.finish();
						}
					}).show();
		
		}
		
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature must come before any content is set, and initTab's getTabHost is
		// what sets the tab layout as content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String strVersion=DefUtils.getAppVersion(getApplicationContext());
		// For example, strWallPath + "version/" + version + "/"; it is set before the tabs start
		// their activities.
		DefUtils.strWallLocal=DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
		
		initTab();
	}
	

	

	private void initTab() {
		tabHost = getTabHost();

		tabHost.getTabWidget();
		Intent intent = new Intent(WallTab.this, WallGridActivity.class);

		// Tabs appear in the order they are added, and the first one, the WallGridActivity grid,
		// is shown at start.
		tabHost.addTab(tabHost
				.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local),
						getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));

		Intent intentWallpapers = new Intent(WallTab.this,
				ImageLibrary.class);
		tabHost.addTab(tabHost
				.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down),
						getResources().getDrawable(R.drawable.wplib))
				.setContent(intentWallpapers));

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
		menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
				R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass sees the item first, and true is returned for every item.
		super.onOptionsItemSelected(item);
		Intent intent = null;
		switch (item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(WallTab.this).setTitle(R.string.alertdialog_share);
			// Choice indexes follow R.array.select_share_methods: 0 pre-fills an SMS with the
			// subject and store link through "sms_body", 1 sends the subject and link through a
			// mail chooser, and 2 passes the link to Browser.sendString.
			builder.setItems(R.array.select_share_methods,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intentSms = new Intent(Intent.ACTION_VIEW);
						
						intentSms.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject) + " http://market.android.com/details?id=" + getPackageName());
						intentSms.setType("vnd.android-dir/mms-sms");
						startActivity(intentSms);
						break;
					case 1:
						Intent intentMail = new Intent(Intent.ACTION_SEND);
						intentMail.setType("text/plain");
						intentMail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
						intentMail.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
						startActivity(Intent.createChooser(intentMail, getResources().getString(R.string.txt_choice)));
						break;
						case 2:
							Browser.sendString( WallTab.this ,
								"http://market.android.com/details?id="+ getPackageName());
						break;
					default:
						break;
					}
					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 1006:
			intent = new Intent(WallTab.this,SettingActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}
	
}
