/*
 * Shows a full-screen main menu of four image buttons and sends each tap to another screen: two
 * in-app activities, a store search by publisher through a view intent, and the web page screen.
 * The activity is its own click listener, so onClick picks the target from the view id. The back
 * key does not close the screen itself. It raises a dialog offering to quit or to rate the app,
 * and both choices end the process. A single options item, id 1006, opens the settings screen.
 */
package com.quarilio.baby;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.quarilio.baby.ring.MoreRing;
import com.quarilio.baby.ring.RingTab;
import com.quarilio.baby.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements OnClickListener {

	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// Runs on each creation of this screen, passing the application context and a fixed store
		// name.
		AppPreference.init(getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);

		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);

	}

	/**
	 * Each branch calls overridePendingTransition right after startActivity to replace the default
	 * animation for that switch; ids that match no case do nothing.
	 */
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_ring:
			intent = new Intent(this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			intent = new Intent(this, WallTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_more:
			// The publisher name is appended as is to the query of the search link.
			String myName = "samplepublisher";
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setData(Uri
					.parse("http://market.android.com/search?q=pub:" + myName));
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(this, MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Back is consumed: it returns true and shows the quit dialog instead of letting the base
	 * class finish the activity; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBack = true;
			quitSystem();
		} else {
			isBack = super.onKeyDown(keyCode, event);
		}
		return isBack;
	}

	// 终止系统
	public void quitSystem() {
		// The positive button finishes the activity and then calls System.exit(0). The negative
		// button first tries to open this app's store page, then exits the same way.
		new AlertDialog.Builder(StartActivity.this)
				.setTitle(R.string.title_notice)
				.setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								StartActivity.this.finish();
								System.exit(0);

							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The link is built from getPackageName(), so it follows whatever
								// package id the app runs under.
								Intent intent = new Intent(
										"android.intent.action.VIEW",
										Uri.parse("market://details?id="
												+ getPackageName()));
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// No app handles store links; exit anyway.
								}

								System.exit(0);
							}
						}).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1006 is matched literally in onOptionsItemSelected, so the two must stay equal.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case 1006:
			intent = new Intent(StartActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
