/*
 * Shows two tabs, each hosting its own activity through an Intent, and adds an options menu with
 * two actions. The share action opens a list dialog whose tapped row picks an SMS, email or
 * browser intent, each carrying a link built from the app's package name. The ringer action opens
 * a single-choice dialog that stores the tapped row in the static iChoice field. Its OK button
 * reads that field to set the ringer mode through AudioManager, while Cancel leaves the ringer
 * mode as it was.
 */
package com.quarilio.popular.ring;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.quarilio.popular.R;

public class RingTab extends TabActivity {
    /**
     * Item ids that onOptionsItemSelected switches on, so the two values must stay distinct.
     */
    private final int MENU_SHARE        = 0;
    private final int MENU_UNSET_RINGTONE= 1;
    /**
     * Static, so every instance of this activity shares it; it only holds the ringer dialog's
     * current row between taps and the OK press.
     */
    private static int iChoice;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTab();
    }
    
    /**
     * Adds the tabs in order, and TabHost shows the first tab added by default, so the local tab
     * opens first. The tag strings are the tabs' ids.
     */
    private void initTab()
    {
        final TabHost tabHost = getTabHost();
        Intent intent;
        
        // A new Intent is built before each addTab, so each tab keeps its own content intent even
        // though the variable is reused.
        intent = new Intent(this, RingdroidActivity.class);
        tabHost.addTab(tabHost.newTabSpec("LOCALRING").setIndicator(getString(R.string.tab_ring_local),
                getResources().getDrawable(R.drawable.albumring)).setContent(intent));
        
        intent = new Intent(this, RingLibrary.class);
		tabHost.addTab(tabHost.newTabSpec("RINGLIB").setIndicator(getString(R.string.tab_ring_down),
		        getResources().getDrawable(R.drawable.ringlib)).setContent(intent));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items share group 0 and order 0, so they appear in the order they are added.
        menu.add(0, MENU_SHARE, 0, R.string.menu_share)
            .setIcon(R.drawable.ic_menu_share);
        menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring)
            .setIcon(R.drawable.ic_menu_mute);
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case MENU_SHARE:
            AlertDialog.Builder builder = new AlertDialog.Builder(RingTab.this).setTitle(R.string.alertdialog_share);
            // The row index of select_share_methods drives the switch below, so the array order
            // must match the cases; any other index does nothing.
            builder.setItems(R.array.select_share_methods, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0://sms
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.putExtra("sms_body", "http://market.android.com/details?id="+RingTab.this.getPackageName());
                                // The MIME type, not a data URI, selects the messaging activity,
                                // and the sms_body extra prefills its text.
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                

                                startActivity(smsIntent);
                                break;
                            case 1://email
                            {
                                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                                mailIntent.setType("text/plain");
                                
                                mailIntent.putExtra("android.intent.extra.SUBJECT", 
                                        getResources().getString(R.string.txt_mailsubject));
                                
                                mailIntent.putExtra("android.intent.extra.TEXT", 
                                        "http://market.android.com/details?id="+RingTab.this.getPackageName());
                                // Wrapping in a chooser makes the user pick a mail app every time,
                                // under the txt_choice title.
                                startActivity(Intent.createChooser(mailIntent,
                                        getResources().getString(R.string.txt_choice)));
                            }
                                break;
                            case 2://internet
                                // The browser helper sends the same link text through a share
                                // chooser.
                                Browser.sendString(RingTab.this ,"http://market.android.com/details?id=" + RingTab.this.getPackageName());
                                break;
                            default:
                                break;
                            }
                        }
                    }
            );
            // A new dialog is built on every menu tap, so no dialog state carries over between
            // uses.
            builder.create().show();
            break;
        case MENU_UNSET_RINGTONE:// 切换到振动或静音模式
            AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.type_notification)
                        .setTitle(getResources().getString(R.string.alertdialog_select));
            iChoice = 0;
            // The preselected index 0 matches the reset of iChoice above, so confirming without
            // tapping a row applies vibrate; index 0 in select_unset_ringtone maps to vibrate and
            // 1 to silent.
            dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0, 
                    new DialogInterface.OnClickListener() 
                    {
                            public void onClick(DialogInterface dialog, int which) {
                                iChoice = which;
                            }
                    });
            // The mode is applied only on OK, from whatever row iChoice last recorded, not on each
            // row tap.
            dialogbuilder.setPositiveButton(R.string.btn_ok, 
                    new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AudioManager audioMgr = 
                                    (AudioManager )RingTab.this.getSystemService(Context.AUDIO_SERVICE);
                                // iChoice is reset when the dialog opens, so confirming without a
                                // tap applies the preselected vibrate row.
                                switch(iChoice) {
                                    case 0:
                                        audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                        break;
                                    case 1:
                                        audioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        break;
                                    default:
                                        break;
                                }
                            }});
            // The empty listener only lets the button dismiss the dialog; the ringer mode is
            // unchanged.
            dialogbuilder.setNegativeButton(R.string.btn_cancel, 
                    new DialogInterface.OnClickListener()
                    {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                    });
            dialogbuilder.create().show();
            break;
    	default :
    	    break;
        }
        // Returns the superclass result for handled and unhandled items alike.
        return super.onOptionsItemSelected(item);
    }
}
