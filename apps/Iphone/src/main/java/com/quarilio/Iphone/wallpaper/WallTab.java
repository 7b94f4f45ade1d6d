/*
 * Hosts a two-tab screen, the first tab running WallGridActivity and the second ImageLibrary,
 * after warning and offering to close when external storage is not mounted. Before the tabs are
 * built, onCreate points DefUtils.strWallLocal at a per-version folder under DefUtils.strWallPath,
 * so the tab activities started later can read it. The options menu shares the app's store page by
 * SMS, a mail chooser or the browser, or opens SettingActivity.
 */
package com.quarilio.Iphone.wallpaper;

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

import com.quarilio.Iphone.R;
import com.quarilio.Iphone.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {
    /**
     * Static so other classes can reach the tab host once initTab has set it.
     */
    public static TabHost tabHost = null;
    /**
     * Menu id for sharing; the settings item uses 1006.
     */
    private final int MENU_SHARE=0;
    private int iNowTab=0;
    private int iPreTab=0;
    @Override
    public void onCreate(Bundle icicle) {
        // The warning dialog does not stop creation; the tabs are still built, and the activity
        // finishes only when OK is pressed.
        if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
            AlertDialog.Builder aldBuilder=new  AlertDialog.Builder(this).setTitle(R.string.title_notice)
            .setIcon(R.drawable.toast_warnning);

            aldBuilder=aldBuilder.setMessage(getString(R.string.msg_nosdcard));
            
            aldBuilder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WallTab.this.finish();
                }
            }).show();
        }
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature has to be requested before content is added, which initTab does
        // through getTabHost.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // No title bar
      
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // For example version "2.0" gives strWallPath + "version/2.0/".
        DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        initTab();
    }
    
    private void initTab() {
        tabHost    = getTabHost();
        tabHost.getTabWidget();
        
        // Add the first tab
        Intent intentLocalist = new Intent(this, WallGridActivity.class);
        // The tags "MyFaorite" and "MyLib" identify the tabs; the indicators show a label and an
        // icon.
        tabHost.addTab(tabHost.newTabSpec("MyFaorite")    
                .setIndicator(getString(R.string.tab_wall_local), getResources().getDrawable(R.drawable.albumwp))
                .setContent(intentLocalist)); 
        
        // Add the second tab
        Intent intentImageList  = new Intent(this, ImageLibrary.class);
        tabHost.addTab(tabHost.newTabSpec("MyLib")     
                .setIndicator(getString(R.string.tab_wall_down), getResources().getDrawable(R.drawable.wplib))    
                .setContent(intentImageList));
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
        menu.add(0, MENU_SHARE,0,R.string.menu_share).setIcon(
            R.drawable.ic_menu_share);
        menu.add(0,1006,0,R.string.title_setting).setIcon(R.drawable.ic_menu_set);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored and this method always returns true.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_SHARE:
                AlertDialog.Builder alertSD=new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
                alertSD.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the order of R.array.select_share_methods: 0 sends an SMS,
                        // 1 opens a mail chooser, 2 hands the text to the browser.
                        switch (which) {
                            case 0:
                                Intent intentSms = new Intent("android.intent.action.VIEW");
                                intentSms.putExtra("sms_body",
                                WallTab.this.getResources().getString(R.string.txt_mailsubject)
                                        + " http://market.android.com/details?id="
                                        + WallTab.this.getPackageName());
                                intentSms.setType("vnd.android-dir/mms-sms");
                                WallTab.this.startActivity(intentSms);
                                break;

                            case 1:
                                Intent intentMail = new Intent(Intent.ACTION_SEND);
                                intentMail.setType("text/plain");
                                intentMail.putExtra(Intent.EXTRA_SUBJECT,WallTab.this.getResources().getString(R.string.txt_mailsubject));
                                intentMail.putExtra(Intent.EXTRA_TEXT,
                                        "http://market.android.com/details?id="+ WallTab.this.getPackageName());
                                WallTab.this.startActivity(Intent.createChooser(intentMail,WallTab.this.getResources().getString(R.string.txt_choice)));
                                break;
                            case 2:
                                // After this call control falls into default, which only breaks.
                                Browser.sendString(WallTab.this, "http://market.android.com/details?id="
                                        + WallTab.this.getPackageName());
                            default:
                                break;
                        }

                    }
                });
                alertSD.create().show();
                break;
            case 1006:
                Intent setting = new Intent(this, SettingActivity.class);
                startActivity(setting);
                break;
        }
        return true;
    }

}
