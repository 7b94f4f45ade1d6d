/*
 * Hosts two tabs, each running its own activity started from an Intent, and adds a two-item
 * options menu. One item opens a list dialog that shares a market link to this app by SMS, by a
 * plain-text send chooser or through the browser's share helper. The other opens a single-choice
 * dialog. Its checked index, kept in a static field, is applied to the audio manager's ringer mode
 * when OK is pressed.
 */
package com.quarilio.butterfly.ring;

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

import com.quarilio.butterfly.R;

public class RingTab extends TabActivity {
  
  /**
   * The menu ids are constants so they can serve as case labels in onOptionsItemSelected.
   */
  private final int  MENU_SHARE = 0;
  private final int  MENU_UNSET_RINGTONE = 1;
  /**
   * Index of the checked entry in the unset-ringtone dialog; being static it is shared by all
   * instances and outlives each one, so it is reset before every dialog opens.
   */
  private static int iChoice = 0;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initTab();
  }
  
  private void initTab() {
    // The tag strings identify the tabs to the TabHost, and the first tab added is the one shown
    // first.
    TabHost th = getTabHost();
    Intent i;
    
    i = new Intent(this, RingdroidActivity.class);
    th.addTab(th.newTabSpec("LOCALRING")
                .setIndicator(getString(R.string.tab_ring_local), getResources().getDrawable(R.drawable.albumring))
                .setContent(i));
    
    i = new Intent(this, RingLibrary.class);
    th.addTab(th.newTabSpec("RINGLIB")
    .setIndicator(getString(R.string.tab_ring_down), getResources().getDrawable(R.drawable.ringlib))
    .setContent(i));
    
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem item = menu.add(0, MENU_SHARE, 0, R.string.menu_share);
    item.setIcon(R.drawable.ic_menu_share);
    item = menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring);
    item.setIcon(R.drawable.ic_menu_mute);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both branches only open a dialog; the real work runs later in the dialog listeners, after
    // this method has returned.
    switch (item.getItemId()) {
      case MENU_SHARE:
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alertdialog_share);
        builder.setItems(R.array.select_share_methods, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // which is the position in the select_share_methods array, so that array's order must
            // match cases 0 to 2; any other position does nothing.
            switch (which) {
              case 0: {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Every share method sends the same market link, built from the running app's
                // package name.
                i.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
                i.setType("vnd.android-dir/mms-sms");
                startActivity(i);
                break;
              }
              case 1: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
                i.putExtra(android.content.Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
                startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_choice)));
                break;
              }
              case 2: {
                Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
                break;
              }
            }
          }
        });
        
        builder.create().show();
        break;

      case MENU_UNSET_RINGTONE: {
          AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
            .setIcon(R.drawable.type_notification)
            .setTitle(this.getResources().getString(R.string.alertdialog_select));
          
          // the list below opens with the first entry checked
          iChoice = 0;
          dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Runs on every tap in the list, so iChoice holds the last checked position when OK
              // is pressed.
              iChoice = whichButton;
            }
          });
          
          dialogbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
              // Position 0 sets vibrate and 1 sets silent; any other position leaves the ringer
              // mode unchanged.
              switch (iChoice) {
                case 0: 
                  am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                  break;
                case 1: 
                  am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                  break;
              }
            }
          });
          
          // Cancelling only dismisses the dialog, leaving the ringer mode as it was.
          dialogbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          });
          
          dialogbuilder.create().show();
        }
        break;
    }
    // Handled items are still passed to super, so its default result is returned rather than true.
    return super.onOptionsItemSelected(item);
  }
  
}
