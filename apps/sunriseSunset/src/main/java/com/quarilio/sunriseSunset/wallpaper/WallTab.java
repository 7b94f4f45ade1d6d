/*
 * Tab container with two tabs, local wallpapers (WallGridActivity) and the image library
 * (ImageLibrary). Before the tabs are built it shows a warning when external storage is not
 * mounted, and the OK button closes the activity, and it points DefUtils.strWallLocal at the
 * wallpaper folder for the current app version. The host is kept in a static field that onDestroy
 * clears. The options menu opens settings or a share dialog that sends a store link for this
 * package by SMS, email or browser.
 */
package com.quarilio.sunriseSunset.wallpaper;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.quarilio.sunriseSunset.R;
import com.quarilio.sunriseSunset.SettingActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;

public class WallTab extends TabActivity {

    /**
     * Static so that other classes can reach the host; it refers to the most recently created
     * instance.
     */
    public static TabHost tabHost = null;

    // Menu
    private final int MENU_SHARE = 0;
    /**
     * Menu ids; they only need to differ from each other within this menu.
     */
    private final int MENU_SETTING = 1006;

    private int iNowTab = 0;
    private int iPreTab = 0;

    public void onCreate(Bundle savedInstanceState) {
        // if no sdcard, display dialog
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // The dialog does not block, so creation goes on and the tabs are built behind it
            // until OK calls finish().
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_notice)
                    .setIcon(R.drawable.toast_warnning);
            alertBuilder = alertBuilder
                    .setMessage(getString(R.string.msg_nosdcard));
            alertBuilder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }

        super.onCreate(savedInstanceState);

        // full screen, delete system notification
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before any content is set, which is why it runs before initTab and getTabHost.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // local wallpaper path for this version
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Built from the app version, so each version reads its own local wallpaper folder.
        DefUtils.strWallLocal = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;

        // init tab
        initTab();
    }

    /**
     * init tab
     */
    private void initTab() {

        tabHost = getTabHost();
        tabHost.getTabWidget();
        Intent intent;
        TabHost.TabSpec spec;
        Resources res = getResources();

        // 1 tab
        intent = new Intent(this, WallGridActivity.class);
        // Each tab runs its own activity, started from the intent passed to setContent.
        spec = tabHost
                .newTabSpec("MyFaorite")
                .setIndicator(getString(R.string.tab_wall_local),
                        res.getDrawable(R.drawable.albumwp))
                .setContent(intent);
        tabHost.addTab(spec);

        // 2 tab
        intent = new Intent(this, ImageLibrary.class);
        spec = tabHost
                .newTabSpec("MyLib")
                .setIndicator(getString(R.string.tab_wall_down),
                        res.getDrawable(R.drawable.wplib))
                .setContent(intent);
        tabHost.addTab(spec);
    }

    @Override
    protected void onDestroy() {
        // Clears the static host only if it still belongs to this instance, so a newer instance's
        // host is not wiped.
        if (tabHost == getTabHost()) {
            tabHost = null;
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // add menu
        menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
                R.drawable.ic_menu_share);
        menu.add(0, MENU_SETTING, 0, R.string.title_setting).setIcon(
                R.drawable.ic_menu_set);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case MENU_SETTING: {
                Intent intent = new Intent(WallTab.this, SettingActivity.class);
                startActivity(intent);
                break;
            }
            case MENU_SHARE:
                AlertDialog.Builder builder1 = null;
                AlertDialog alert = null;

                // build the dialog
                builder1 = new AlertDialog.Builder(WallTab.this)
                        .setTitle(R.string.alertdialog_share);
                builder1.setItems(R.array.select_share_methods,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The index follows the order of the entries in
                                // select_share_methods; these cases expect SMS, email and browser
                                // in that order.
                                switch (which) {
                                    case 0: /* sms */
                                        // ACTION_VIEW with the messaging type opens a new message
                                        // with the body already filled in.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.putExtra("sms_body",
                                                getResources().getString(
                                                        R.string.txt_mailsubject)
                                                        + " http://market.android.com/details?id="
                                                        + getPackageName());
                                        intent.setType("vnd.android-dir/mms-sms");
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        /* email */
                                        Intent itent = new Intent(
                                                Intent.ACTION_SEND);
                                        itent.setType("text/plain");
                                        itent.putExtra(Intent.EXTRA_SUBJECT,
                                                getResources().getString(
                                                        R.string.txt_mailsubject));
                                        itent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id="+ getPackageName());
                                        // The chooser lets the user pick any app that handles
                                        // plain-text ACTION_SEND.
                                        startActivity(Intent.createChooser(
                                                        itent,
                                                        getResources()
                                                                .getString(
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
                alert = builder1.create();
                alert.show();

                break;
        }

        // Returns true for every item, including ones not handled here.
        return true;
    }
}
