/*
 * Full-screen start screen that sends four image buttons to other screens and controls how the app
 * is left. onCreate sets the fullscreen flag, inflates the layout and prepares the shared
 * preference store. It then registers this activity as the click listener of every button, so
 * onClick picks the target screen by view id alone. The back key is taken over to show a
 * quit-or-rate dialog, and the options menu adds one settings entry under a fixed numeric id.
 */
package com.quarilio.hypnotize;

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

import com.quarilio.hypnotize.ring.MoreRing;
import com.quarilio.hypnotize.ring.RingTab;
import com.quarilio.hypnotize.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {

	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set before setContentView so the layout is measured without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// Runs on every creation, before any button can be clicked, with "quarilio.db" as the
		// store name.
		AppPreference.init(getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);

		// All four buttons share one listener, so adding a button needs both a registration here
		// and a matching case in onClick.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each branch starts its screen and only then calls overridePendingTransition, which swaps
		// the default animation for the transition just requested.
		switch (v.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(StartActivity.this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent intent_wall = new Intent(StartActivity.this, WallTab.class);
			startActivity(intent_wall);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName = "sampledev";
			// An implicit VIEW intent with a web search link, so the system picks whichever
			// installed app can show that link.
			Intent intent_more = new Intent("android.intent.action.VIEW");
			intent_more
					.setData(Uri.parse("http://market.android.com/search?q=pub:"
							+ myName));
			startActivity(intent_more);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(StartActivity.this,
					MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so back never closes this screen directly and the
		// dialog decides; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button finishes the activity and ends the process. The negative button opens
	 * the store page built from this app's own package name, then ends the process whether or not
	 * a store app was found.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(StartActivity.this)
				.setTitle(R.string.title_notice)
				.setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										"android.intent.action.VIEW", Uri
												.parse("market://details?id="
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
		// Id 1006 must match the case in onOptionsItemSelected; group and order are both 0.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1006:
			Intent intent = new Intent(StartActivity.this, SettingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		// The settings case only starts the screen, so the return value still comes from the
		// superclass for every item.
		return super.onOptionsItemSelected(item);
	}
}
