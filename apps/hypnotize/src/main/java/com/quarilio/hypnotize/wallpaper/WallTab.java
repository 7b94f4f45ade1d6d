/*
 * Hosts two tabs, one running WallGridActivity for local wallpapers and one running ImageLibrary
 * for downloads, after checking that external storage is mounted. Before building the tabs it sets
 * DefUtils.strWallLocal to the versioned wallpaper directory. The tab host is exposed through a
 * public static field. The options menu either shares the app's store link by SMS, by an email
 * chooser or through Browser.sendString, or opens SettingActivity.
 */
package com.quarilio.hypnotize.wallpaper;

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

import com.quarilio.hypnotize.R;
import com.quarilio.hypnotize.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

/**
 * WallTab类： 这个Activity中通过TabActivity来显示本地壁纸列表和网络壁纸列表,仅仅用来展示和转跳
 */
@SuppressWarnings("deprecation")
public class WallTab extends TabActivity {

    /**
     * Assigned in initTab; as a static field it holds the host of the most recently created
     * WallTab until that WallTab is destroyed.
     */
    public static TabHost tabHost = null;
    /**
     * Menu item id for sharing; the settings item uses 1006, and both are matched in
     * onOptionsItemSelected.
     */
    private final int MENU_SHARE = 0;

    private int iNowTab = 0;
    private int iPreTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Compared case-insensitively with "mounted". When storage is absent, a dialog whose OK
        // button finishes the activity is shown, but onCreate carries on and still builds the
        // tabs.
        if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_notice).setIcon(
                            R.drawable.toast_warnning);
            alertBuilder = alertBuilder.setMessage(getString(R.string.msg_nosdcard));
            alertBuilder.setPositiveButton(
                    getResources().getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
        super.onCreate(savedInstanceState);
        // 全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Set before initTab, as strWallPath + "version/" + strVersion + "/", the same layout the
        // ring directory uses.
        DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        initTab();
    }

    /**
     * 初始化本地壁纸和网络壁纸tab
     */
    private void initTab() {
        tabHost = getTabHost();
        tabHost.getTabWidget();
        // 本地壁纸
        Intent intent1 = null;
        intent1 = new Intent(this, WallGridActivity.class);
        // Tab order fixes the indexes: 0 is local wallpapers (tag "MyFaorite") and 1 is downloads
        // (tag "MyLib").
        tabHost.addTab(tabHost
                .newTabSpec("MyFaorite")
                .setIndicator(getString(R.string.tab_wall_local),
                        getResources().getDrawable(R.drawable.albumwp))
                .setContent(intent1));
        // 下载tab
        Intent intent2 = new Intent(this, ImageLibrary.class);
        tabHost.addTab(tabHost
                .newTabSpec("MyLib")
                .setIndicator(getString(R.string.tab_wall_down),
                        getResources().getDrawable(R.drawable.wplib))
                .setContent(intent2));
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
        menu.add(0, 1006, 0, R.string.title_setting).setIcon(
                R.drawable.ic_menu_set);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored and true is always returned, so every item counts as
        // handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case MENU_SHARE:
            // 分享
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alertdialog_share);
            builder.setItems(R.array.select_share_methods,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // The row chosen from R.array.select_share_methods: 0
                            // sends by SMS, 1 by email and 2 through Browser.sendString. The
                            // resource order must match these cases.
                            switch (which) {
                            case 0:
                                // 短信分享
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.putExtra(
                                        "sms_body",
                                        getResources().getString(
                                                R.string.txt_mailsubject)
                                                + " http://market.android.com/details?id="
                                                + getPackageName());
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                startActivity(smsIntent);
                                break;
                            case 1:
                                Intent emailIntent = new Intent(
                                        Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                // 设置邮件默认标题
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        getResources().getString(
                                                R.string.txt_mailsubject));
                                emailIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "http://market.android.com/details?id="
                                                + getPackageName());
                                // The send intent carries the subject and the store link, and the
                                // chooser titled txt_choice lets the user pick an app.
                                startActivity(Intent.createChooser(emailIntent,
                                        getResources().getString(
                                                R.string.txt_choice)));
                                break;
                            case 2:
                                Browser.sendString(
                                        WallTab.this,
                                        "http://market.android.com/details?id="
                                                + getPackageName());
                                break;
                            default:
                                break;
                            }
                        }
                    });
            builder.create().show();
            break;
        case 1006:
            // Opens the settings screen, where the ring and vibrate switches read by
            // WallImgActivity are presumably changed.
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            break;
        }
        return true;
    }
}
