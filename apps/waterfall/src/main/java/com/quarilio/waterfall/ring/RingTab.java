/*
 * Shows a two-tab screen, with one tab hosting RingdroidActivity and the other RingLibrary, and
 * adds an options menu with two entries. The share entry opens a list dialog where the chosen row
 * decides how the package's store link is sent: by an SMS intent, by a text/plain send chooser, or
 * through Browser.sendString. The ringer entry opens a single-choice dialog, and the static
 * iChoice carries the checked row from the list listener to the OK listener, which changes the
 * system ringer mode.
 */
package com.quarilio.waterfall.ring;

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

import com.quarilio.waterfall.R;

/**
 * 分享和取消本机铃声
 * 
 */
public class RingTab extends TabActivity
{
  /**
   * Menu item ids, which onOptionsItemSelected compares with getItemId to decide which dialog to
   * build.
   */
  private final int MENU_SHARE = 0;
  private final int MENU_UNSET_RINGTONE = 1;
  /**
   * Static, so every instance shares it; the list listener writes it and only the OK listener
   * reads it.
   */
  private static int iChoice;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.initTab();
  }

  /**
   * 设置两个选项卡<br>
   * 1.本地铃声<br>
   * 2.铃声下载
   */
  private void initTab()
  {
    // Each tab's content is a whole activity started from its intent, and the tabs appear in the
    // order of the addTab calls.
    TabHost tHost = this.getTabHost();
    Intent albumIntent = new Intent(this, RingdroidActivity.class);
    tHost.addTab(tHost.newTabSpec("LOCALRING")
      .setIndicator(getString(R.string.tab_ring_local),
        getResources().getDrawable(R.drawable.albumring)).setContent(
        albumIntent));

    Intent ringdownIntent = new Intent(this, RingLibrary.class);
    tHost.addTab(tHost.newTabSpec("RINGLIB")
      .setIndicator(getString(R.string.tab_ring_down),
        getResources().getDrawable(R.drawable.ringlib)).setContent(
        ringdownIntent));
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    menu.add(0, MENU_SHARE, 0, R.string.menu_share).setIcon(
      R.drawable.ic_menu_share);
    menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring).setIcon(
      R.drawable.ic_menu_mute);

    // Both items are added before delegating, so the menu always carries the share and ringer
    // entries.
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case MENU_SHARE:
      AlertDialog.Builder share = new AlertDialog.Builder(this)
        .setTitle(R.string.alertdialog_share);
      share.setItems(R.array.select_share_methods,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // which is the row index in select_share_methods; any index other than 0, 1 or 2
            // matches no case and does nothing.
            switch (which)
            {
            case 0:
              Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
              // All three share paths send the same store link built from this package name. For
              // example, package com.quarilio.waterfall gives
              // ...details?id=com.quarilio.waterfall.
              intent.putExtra("sms_body", "http://market.android.com/details?id=" +getPackageName());
              // The MIME type routes the VIEW intent to a messaging app, with the link prefilled
              // as the message body.
              intent.setType("vnd.android-dir/mms-sms");
              startActivity(intent);

              break;
            case 1:
              Intent mailIntent = new Intent(Intent.ACTION_SEND);
              mailIntent.setType("text/plain");
              mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.txt_mailsubject));
              mailIntent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" +getPackageName());
              // Wrapping the intent in a chooser titled with txt_choice lets the user pick any app
              // that accepts plain text.
              startActivity(Intent.createChooser(mailIntent, getResources()
                .getString(R.string.txt_choice)));
              break;
            case 2:
              Browser.sendString(RingTab.this, "http://market.android.com/details?id=" +getPackageName());
              break;
            }
          }
        });
      share.create().show();

      break;
    case MENU_UNSET_RINGTONE:
      AlertDialog.Builder unset = new AlertDialog.Builder(this)
        .setIcon(R.drawable.type_notification);

      unset.setTitle(this.getResources().getString(R.string.alertdialog_select));
      // Reset before showing so iChoice matches the preselected row 0; otherwise pressing OK
      // without tapping a row would reuse the previous dialog's choice.
      iChoice = 0;
      unset.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            iChoice = whichButton;
          }
        }

      );

      unset.setPositiveButton(R.string.btn_ok,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            AudioManager audioManager = (AudioManager) RingTab.this
              .getSystemService(Context.AUDIO_SERVICE);
            // Row 0 sets vibrate and row 1 sets silent; any other value leaves the ringer mode
            // unchanged.
            switch (iChoice)
            {
            case 0:
              audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
              break;
            case 1:
              audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
              break;
            }

          }
        });
      // The cancel listener does nothing, so cancelling only closes the dialog and the ringer mode
      // stays as it was.
      unset.setNegativeButton(R.string.btn_cancel,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {

          }
        });

      unset.create().show();

      break;
    }
    // The super result is returned for every item, including the two handled here.
    return super.onOptionsItemSelected(item);
  }
}
