/*
 * Hosts two tabs, WallGridActivity and ImageLibrary, each launched by intent. Before setting them
 * up it warns when external storage is not mounted, sets the shared DefUtils.strWallLocal to a
 * per-version folder under strWallPath, and publishes its TabHost in a static field. The options
 * menu shares the store details link by SMS, e-mail chooser or browser, or opens SettingActivity.
 */
package com.quarilio.waterfall.wallpaper;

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

import com.quarilio.utils.DefUtils;
import com.quarilio.waterfall.R;
import com.quarilio.waterfall.SettingActivity;

import java.io.File;

public class WallTab extends TabActivity {

	/**
	 * Static, so it outlives the instance; set by initTab and cleared in onDestroy only when it
	 * still holds this activity's host.
	 */
	public static TabHost tabHost = null;
	private final int MENU_SHARE = 0;
	
	public void onCreate(Bundle savedInstanceState) {	
		// Without a mounted card a warning is shown. Setup still continues behind the dialog, and
		// finish only runs once OK is pressed.
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))	{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setIcon(R.drawable.toast_warnning);
			builder.setMessage(getString(R.string.msg_nosdcard)).setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {		            
				public void onClick(DialogInterface dialog,int which) {
					WallTab.this.finish();
				}
			}).show();
		}
		super.onCreate(savedInstanceState);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A window feature request must come before any content is set, so it stays ahead of
		// initTab.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/**本地缓存目录**/
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// E.g. strWallPath followed by "version", the app version and a separator.
		DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		/**初始化控件和Tab**/
		initTab();
	}
	private int iNowTab = 0;
	private int iPreTab = 0;
	private void initTab(){
		
		tabHost = getTabHost();
		tabHost.getTabWidget();

		Intent intentMyFaorite = new Intent(this, WallGridActivity.class);

		// Tab order fixes the indexes: the local grid is tab 0 and the library is tab 1.
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")
				.setIndicator(getString(R.string.tab_wall_local), getResources().getDrawable(R.drawable.albumwp))
				.setContent(intentMyFaorite));
		

		Intent intentImageLib = new Intent(this, ImageLibrary.class);
		
		tabHost.addTab(tabHost.newTabSpec("MyLib")
				.setIndicator(getString(R.string.tab_wall_down), getResources().getDrawable(R.drawable.wplib))
				.setContent(intentImageLib));
	}
	
	
	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static field, so it is cleared only when
		// it still points at this host.
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// MENU_SHARE is 0 and settings uses 1006; both ids are matched in
			// onOptionsItemSelected.
			menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
			menu.add(0, 1006, 0, R.string.title_setting).setIcon(
					R.drawable.ic_menu_set);

		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of super is ignored, and true is returned for every item, including unknown
		// ids.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_SHARE:
			
			AlertDialog.Builder sharebuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.alertdialog_share);
			sharebuilder.setItems(R.array.select_share_methods,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index in select_share_methods: 0 sends by SMS, 1 by an
							// e-mail chooser, 2 through the browser share.
							switch (which) {
							case 0:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra("sms_body",getResources().getString(R.string.txt_mailsubject)+" http://market.android.com/details?id="+getPackageName());
								intent.setType("vnd.android-dir/mms-sms");
								startActivity(intent);
								break;
							case 1:
								Intent mailintent = new Intent(Intent.ACTION_SEND);
								mailintent.setType("text/plain");
								mailintent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.txt_mailsubject));
								mailintent.putExtra(Intent.EXTRA_TEXT,"http://market.android.com/details?id=" + getPackageName());
								startActivity(Intent.createChooser(mailintent,getResources().getString(R.string.txt_choice)));
								break;
							case 2:
								Browser.sendString(WallTab.this, "http://market.android.com/details?id="+getPackageName());
								break;
							}
						}
					});
			AlertDialog alertToShare = sharebuilder.create();
			alertToShare.show();
			break;
		case 1006:
			Intent settingIntent = new Intent(this, SettingActivity.class);
			startActivity(settingIntent);
			break;
		default:
			break;
		}
		return true;
	}	
}
