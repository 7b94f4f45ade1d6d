/*
 * Hosts two tabs, the local wallpaper grid and the image library, plus an options menu for sharing
 * the app's store link or opening the settings. When external storage is not mounted it shows a
 * warning whose OK button finishes the activity, but the tabs are still built meanwhile. onCreate
 * also sets the static DefUtils.strWallLocal to a folder keyed by the app version, and keeps the
 * TabHost in a static field that onDestroy clears.
 */
package com.quarilio.sexy.wallpaper;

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

import com.quarilio.sexy.R;
import com.quarilio.sexy.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
	/**
	 * Static handle to the current tab host, readable from other classes; it is null before
	 * onCreate and after onDestroy.
	 */
	public static TabHost tabHost = null;
	
	private final int MENU_SHARE = 0;
	private int iNowTab = 0, iPreTab = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		
		// The dialog does not stop onCreate; the activity finishes only when OK is pressed.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.title_notice)
			.setIcon(R.drawable.toast_warnning);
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
		// Requested before initTab adds any tab content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        /**
         * Directory of the local wallpapers for this version
         */
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Points the static local-wallpaper path at the current version's folder before the tabs
        // start.
        DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        initTab();
	}
	
	/**
	 * Sets up the tabs
	 */
    private void initTab() {
		Intent intent;
		tabHost = getTabHost();
		tabHost.getTabWidget();
		// local wallpapers
		intent = new Intent(WallTab.this, WallGridActivity.class);
		// The tab tags are used as written and identify each tab within the host.
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local), getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));
		// wallpaper library
		intent = new Intent(this, ImageLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("MyLib").setIndicator(
				getString(R.string.tab_wall_down),
				getResources().getDrawable(R.drawable.wplib)).setContent(intent));
	}
    
    @Override
    protected void onDestroy() {
        // Cleared only when the static field still refers to this activity's host, so a host
        // belonging to another instance is left untouched.
        if (tabHost == getTabHost()) {
            tabHost = null;
        }
        super.onDestroy();
    }

    /* CREATE THE BASIC MENU. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    // MENU_SHARE is 0 and settings uses 1006; these ids are matched in onOptionsItemSelected.
	    menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
	    return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Returns true for every item, including items it does not handle.
		switch(item.getItemId()) {
		case MENU_SHARE:
			AlertDialog.Builder altBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.alertdialog_share);
			altBuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the position in R.array.select_share_methods: 0 opens an
							// SMS compose screen with the link in its body, 1 offers a chooser for
							// plain-text sending, and 2 passes the link to Browser.sendString.
							switch (which) {
							case 0:
								Intent smsIntent = new Intent(Intent.ACTION_VIEW);
								smsIntent.putExtra("sms_body", getResources().getString(
										R.string.txt_mailsubject)
										+ " http://market.android.com/details?id=" + getPackageName());
								smsIntent.setType("vnd.android-dir/mms-sms");
								startActivity(smsIntent);
								break;
							case 1:
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_SUBJECT,
										getResources().getString(
												R.string.txt_mailsubject));
								sendIntent.putExtra(
										Intent.EXTRA_TEXT,
										"http://market.android.com/details?id="
												+ getPackageName());
								startActivity(Intent.createChooser(sendIntent,
										getResources().getString(
												R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(WallTab.this,
										"http://market.android.com/details?id="
												+ getPackageName());
								break;
							default:
								break;
							}
						}
					});
			altBuilder.create().show();
			break;
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

}
