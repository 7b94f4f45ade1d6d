/*
 * Holds two tabs, a local wallpaper grid and an image library, after checking that external
 * storage is mounted. Before the tabs are built, it points DefUtils.strWallLocal at a folder
 * versioned by the app version. The options menu shares the app's market link in one of three ways
 * or opens the settings screen. The static tabHost field exposes this activity's tab host while
 * the activity lives.
 */
package com.quarilio.butterfly.wallpaper;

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

import com.quarilio.butterfly.R;
import com.quarilio.butterfly.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity 
{
	private final int MENU_SHARE = 0;
	public static TabHost tabHost = null;
	private int iNowTab = 0;
	private int iPreTab = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// When storage is not mounted the notice is shown, but creation continues; the activity
		// finishes only when the user taps OK.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.title_notice)
					.setIcon(R.drawable.toast_warnning);
			alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
			alertBuilder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			
			}).show();
		}
		
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before any content is set, and getTabHost in initTab
		// sets the tab layout, so this call must stay ahead of initTab.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Set before initTab creates the tab activities.
        DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        
		initTab();
	}
	
	private void initTab() 
	{
        Intent intent = null;
        
        tabHost = getTabHost();
        tabHost.getTabWidget();

        // first tab
        intent = new Intent(this, WallGridActivity.class);
        tabHost.addTab(tabHost.newTabSpec("MyFaorite")
        		.setIndicator(getString(R.string.tab_wall_local), getResources().getDrawable(R.drawable.albumwp))
				.setContent(intent));

        // second tab
        intent = new Intent(this, ImageLibrary.class);
        tabHost.addTab(tabHost.newTabSpec("MyLib")
        		.setIndicator(getString(R.string.tab_wall_down), getResources().getDrawable(R.drawable.wplib))
				.setContent(intent));
    }
	
	@Override
	protected void onDestroy()
	{
		// Cleared only if it still points to this activity's host, so a newer instance that has
		// already replaced the static field keeps its reference.
		if (tabHost == getTabHost())
		{
			tabHost = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
		// 1006 is the settings item, matched as a literal in onOptionsItemSelected.
		menu.add(Menu.NONE, 1006, Menu.NONE, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The superclass result is ignored; every item is reported handled by returning true.
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId())
		{
			case MENU_SHARE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
				builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the index into R.array.select_share_methods, so the three cases
						// depend on that array's order; any other index does nothing.
						switch (which)
						{
							case 0:
							{
								// Opens the messaging app with the subject text and market link
								// filled in as the body.
								Intent smsIntent = new Intent("android.intent.action.VIEW");
								smsIntent.putExtra("sms_body", WallTab.this.getResources().getString(R.string.txt_mailsubject)
												+ " http://market.android.com/details?id="
												+ WallTab.this.getPackageName());
								smsIntent.setType("vnd.android-dir/mms-sms");
								WallTab.this.startActivity(smsIntent);
							}
							break;
							
							case 1:
							{
								Intent shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.SUBJECT",
												WallTab.this.getResources().getString(R.string.txt_mailsubject));
								shareIntent.putExtra("android.intent.extra.TEXT",
												"http://market.android.com/details?id="+ WallTab.this.getPackageName());
								// The chooser lets the user pick any app that accepts plain-text
								// sends.
								WallTab.this.startActivity(Intent.createChooser(shareIntent,
												WallTab.this.getResources().getString(R.string.txt_choice)));
							}
							break;
							
							case 2:
							{
								Browser.sendString(WallTab.this,
										"http://market.android.com/details?id=" + WallTab.this.getPackageName());
							}
							break;
							
							default:
							{}
							break;
						}
					}
				});
				builder.create().show();
			}
			break;
			
			case 1006:
			{
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			}
			break;
			
			default:
			break;
		}
		
		return true;
	}
	
}
