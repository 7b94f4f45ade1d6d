/*
 * Serves as the app's full-screen home screen with four image buttons, all routed through the
 * shared onClick, which opens the ringtone tabs, the wallpaper tabs, the in-app MoreRing web page
 * or a store search for the publisher. Preferences are initialized with a fixed store name when
 * the screen is created. The back key is intercepted to show a quit-or-rate dialog whose buttons
 * both end the process. An options menu item opens the settings screen.
 */
package com.quarilio.space;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.quarilio.space.ring.MoreRing;
import com.quarilio.space.ring.RingTab;
import com.quarilio.space.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {

	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		
		// Runs during creation, before the click listeners are attached, so the preference store
		// is set up before any button can launch another screen.
		AppPreference.init(getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);

		// All four buttons share this activity as listener, and onClick tells them apart by view
		// id.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		// 铃声轮盘
		case R.id.btn_ring:
			Intent intent = new Intent(StartActivity.this, RingTab.class);
			startActivity(intent);
			// overridePendingTransition must directly follow startActivity to replace the default
			// animation for this launch; the ring and great buttons enter with anim_in, the wall
			// and more buttons with from_right_in.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		// 壁纸轮盘
		case R.id.btn_wall:
			Intent intent1 = new Intent(StartActivity.this, WallTab.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		// 更多应用
		case R.id.btn_great:
			// The btn_great button opens the MoreRing web page, while the store search sits under
			// btn_more below.
			Intent moreRingIntent = new Intent(StartActivity.this, MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_more:
			String myName = "samplepublisher";
			Intent installIntent = new Intent("android.intent.action.VIEW");
		    // The publisher name is appended as a pub: query, and the VIEW intent is handled by
		    // whatever app claims this http URL.
		    installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName));
		    startActivity(installIntent);
		    overridePendingTransition(R.anim.from_right_in ,R.anim.to_right_out);
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true consumes the back key, so the activity is not finished by default and the
		// dialog decides instead; other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

	/**
	 * Both dialog buttons end the process, but cancelling the dialog, for example by tapping
	 * outside it, leaves the app running.
	 */
	public void quitSystem() 
	{
		new AlertDialog.Builder(StartActivity.this)
				.setTitle(R.string.title_notice)
				.setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// finish closes this screen first, then System.exit ends the whole
								// process.
								StartActivity.this.finish();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// The store link is built from this app's own package name, so it
								// points at the listing for the installed package.
								String url = "market://details?id="
										+ StartActivity.this.getPackageName();
								Intent intent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(url));
								try {
									StartActivity.this.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// No app handles store links; exit anyway.
								}
								// Runs whether or not the store opened, so choosing rate also
								// quits.
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Item id for the settings entry, matched again in onOptionsItemSelected.
	 */
	private static final int CONST_MENU_ITEM_ID = 1006;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, CONST_MENU_ITEM_ID, 0, R.string.title_setting)
				.setIcon(R.drawable.ic_menu_set);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent = null;
		switch (item.getItemId()) 
		{
		// Only the settings item is handled here; every item, matched or not, is still passed to
		// the superclass, whose value is returned.
		case CONST_MENU_ITEM_ID:
			intent = new Intent(StartActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
