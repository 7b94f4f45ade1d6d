/*
 * Hosts two tabs, one for the local ringtone activity and one for the ringtone library, and adds
 * an options menu with share and unset-ringtone actions. The unset action shows a single-choice
 * dialog. Its selection is stored in the static iChoice field and read when OK is pressed,
 * switching the ringer to vibrate or silent. The share action shows a list dialog that sends a
 * store link built from this app's package name by SMS, by mail through a chooser, or through
 * Browser.sendString.
 */
package com.quarilio.favorite.ring;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.quarilio.favorite.R;

public class RingTab extends TabActivity
{
	/**
	 * These values serve as both menu item ids and switch cases in onOptionsItemSelected, so they
	 * must stay distinct.
	 */
	private final int MENU_SHARE = 0;
	private final int MENU_UNSET_RINGTONE = 1;

	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		
		initTab();
	}
	
	private void initTab()
	{
		final TabHost tabhost = getTabHost();
		
		// 本地铃声标签页
		Intent intent = new Intent(RingTab.this, RingdroidActivity.class);
		// Each tab's content is a separate activity launched from its intent. Tabs appear in the
		// order they are added, and the first one is shown initially.
		TabHost.TabSpec spec = tabhost.newTabSpec("LOCALRING")
									  .setIndicator(getString(R.string.tab_ring_local), 
												    getResources().getDrawable(R.drawable.albumring))
									  .setContent(intent);
		tabhost.addTab(spec);
		
		// 铃声库标签页
		intent = new Intent(RingTab.this, RingLibrary.class);
		spec = tabhost.newTabSpec("RINGLIB")
					  .setIndicator(getString(R.string.tab_ring_down),
								    getResources().getDrawable(R.drawable.ringlib))
					  .setContent(intent);
		tabhost.addTab(spec);
	}
	
   /**
	 * 创建menu选择菜单：分享和取消铃声。
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SHARE, 0, R.string.menu_share)
				.setIcon(R.drawable.ic_menu_share);
		menu.add(0, MENU_UNSET_RINGTONE, 0, R.string.menu_unset_ring)
				.setIcon(R.drawable.ic_menu_mute);
		return super.onCreateOptionsMenu(menu);
	}
	
   /**
	 * 在Menu选择菜单内的操作。
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_UNSET_RINGTONE:
				AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this)
										.setIcon(R.drawable.type_notification)
										.setTitle(getResources().getString(R.string.alertdialog_select));
				// Reset to 0 to match the preselected item. Pressing OK without touching the list
				// therefore picks the first option, vibrate, rather than the choice left over from
				// an earlier dialog.
				iChoice = 0;
				dialogbuilder.setSingleChoiceItems(R.array.select_unset_ringtone, 0,
													   new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																			int which) {
															iChoice = which;
														}
													   });
				dialogbuilder.setPositiveButton(R.string.btn_ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
														// Index 0 of select_unset_ringtone maps to vibrate
														// and index 1 to silent. Any other index leaves the
														// ringer mode unchanged.
														switch (iChoice)
														{
															case 0:
																mgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
																break;
															case 1:
																mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
																break;
														}
													}
												});
				// The empty listener only lets the button dismiss the dialog, so the ringer mode
				// is left as it was.
				dialogbuilder.setNegativeButton(R.string.btn_cancel, 
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
																		int which) {
													}
												});
				dialogbuilder.create().show();
				break;
			case MENU_SHARE:
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
										.setTitle(R.string.alertdialog_share);
				builder.setItems(R.array.select_share_methods,
								 new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										// which is the tapped position in select_share_methods.
										// Positions 0, 1 and 2 map to SMS, mail and other targets.
										switch (which)
										{
											// 通过短信进行分享
											case 0:
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.putExtra("sms_body", "http://market.android.com/details?id=" + getPackageName());
												intent.setType("vnd.android-dir/mms-sms");
												startActivity(intent);
												break;
											// 通过EMail进行分享
											case 1:
												intent = new Intent(Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_mailsubject));
												intent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + getPackageName());
												// The chooser lets the user pick a sending app each
												// time instead of relying on a default handler.
												startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_choice)));
												break;
											// 分享到其他地方
											case 2:
												Browser.sendString(RingTab.this, "http://market.android.com/details?id=" + getPackageName());
												break;
										}
									}
								 });
				builder.create().show();
				break;
		}
		// Both branches still fall through to the superclass, and its return value is passed back.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Being static, this value is shared by every instance of the activity and persists between
	 * dialogs, which is why it is reset before each dialog is shown.
	 */
	private static int iChoice;
}
