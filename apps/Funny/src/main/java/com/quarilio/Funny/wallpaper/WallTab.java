/*
 * Hosts the wallpaper section as two tabs, one running WallGridActivity and one running
 * ImageLibrary. Before building them, it warns and offers to finish when external storage is not
 * mounted. It also sets DefUtils.strWallLocal to a per-version folder under the wallpaper path.
 * The TabHost is published in a static field, which onDestroy clears only if it still holds this
 * instance's host. The options menu offers a share dialog with three ways to send the app's store
 * link, plus a settings entry.
 */
package com.quarilio.Funny.wallpaper;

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

import com.quarilio.Funny.R;
import com.quarilio.Funny.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

@SuppressWarnings("deprecation")
public class WallTab extends TabActivity {	
	private final int MENU_SHARE = 0;
	/**
	 * Static so it can be reached without an activity reference; onDestroy nulls it only when it
	 * still matches this instance's host.
	 */
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without mounted storage a dialog appears whose OK button finishes the activity; the
		// setup below still runs while the dialog is open.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			AlertDialog.Builder tempBuilder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setIcon(R.drawable.toast_warnning);
			tempBuilder=tempBuilder.setMessage(getString(R.string.msg_nosdcard));
			tempBuilder.setPositiveButton(getResources().getString(R.string.btn_ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					finish();
				}
			}).show();
		}

		super.onCreate(savedInstanceState);
		// Fullscreen and no-title are requested before the tabs add any content, which
		// requestWindowFeature requires.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The shared static wallpaper folder becomes a per-version subfolder, e.g. strWallPath +
		// "version/" + version + "/".
		DefUtils.strWallLocal = DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
		
		initTab();
	}
	

	//tab
	private void initTab() {
		tabHost = getTabHost();
		tabHost.getTabWidget();
		// Each tab runs its own activity from an intent; the first tab added is the one shown at
		// start.
		Intent intentWP = new Intent(this,WallGridActivity.class);  
		tabHost.addTab(tabHost.newTabSpec("MyFaorite")  
		    .setIndicator(getString(R.string.tab_wall_local), getResources().getDrawable(R.drawable.albumwp))  
		    .setContent(intentWP)); 
		
		Intent intentLib = new Intent(this,ImageLibrary.class);  
		tabHost.addTab(tabHost.newTabSpec("MyLib")  
			    .setIndicator(getString(R.string.tab_wall_down), getResources().getDrawable(R.drawable.wplib))  
			    .setContent(intentLib)); 
	}
	
	@Override
	protected void onDestroy() {
		if (tabHost == getTabHost()) {
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu){
    	menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
    	// 1006 is the settings item id, matched as a literal in onOptionsItemSelected.
    	menu.add(Menu.NONE, 1006, Menu.NONE, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
            super.onOptionsItemSelected(item);
            switch (item.getItemId()){
            case MENU_SHARE:{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alertdialog_share);
                    // Choices map by index in select_share_methods to an SMS compose, a generic
                    // send chooser and Browser.sendString, each carrying a store details link
                    // built from getPackageName().
                    builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
	                            case 0:{
	                                Intent it = new Intent("android.intent.action.VIEW");
	                                it.putExtra("sms_body", getResources().getString(R.string.txt_mailsubject)+" http://market.android.com/details?id="+getPackageName());
	                                it.setType("vnd.android-dir/mms-sms");
	                                startActivity(it);
	                                break;
	                            }
	                            case 1:{
	                                Intent it = new Intent(Intent.ACTION_SEND);
	                                it.setType("text/plain");
	                                it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
	                                it.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id="+getPackageName());
	                                startActivity(Intent.createChooser(it, getResources().getString(R.string.txt_choice)));
	                                break;
	                            }
	                            case 2:{
	                                Browser.sendString(WallTab.this,"http://market.android.com/details?id="+getPackageName());
	                                break;
	                            }
                            }
                        }
                    });
                    builder.create().show();
                    break;
            }
            case 1006:{
                    Intent intent = new Intent(this,SettingActivity.class);
                    startActivity(intent);
                    break;
            }
            }
            // Always reports the item as handled, including ids that no case matches.
            return true;
    }	
}
