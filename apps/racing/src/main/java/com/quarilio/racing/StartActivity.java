/*
 * Shows a full-screen layout, sets up the shared preference store, and turns four image buttons
 * into navigation. Three buttons open other activities in this app and one opens a store search in
 * an external app. The back key never leaves directly: it raises a dialog whose buttons either
 * quit or open this app's store page, and both end the process. The options menu adds one settings
 * entry that opens the settings screen.
 */
package com.quarilio.racing;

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

import com.quarilio.racing.ring.MoreRing;
import com.quarilio.racing.ring.RingTab;
import com.quarilio.racing.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {

	private ImageButton btnRing, btnWall, btnMore, btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for this window. It is set before the layout is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		
		// init
		AppPreference.init(getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);
				
		// The activity itself listens to all four buttons. onClick tells them apart only by view
		// id, so each button needs its own id in the layout.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
		
	}


	
	/**
	 * 
	 * @param v
	 * 
	 *            主界面按制瞬间
	 */
	public void onClick(View v) {
		// Each case starts its target and then overrides the transition animation.
		// overridePendingTransition must come right after startActivity to affect that transition.
		switch (v.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent wallintent = new Intent(this, WallTab.class);
			startActivity(wallintent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out); 
			break;
		case R.id.btn_more:
			String myName = "examplepublisher";
	        // This is an implicit VIEW intent, so the system chooses whichever installed app
	        // handles the search URL.
	        Intent installIntent = new Intent("android.intent.action.VIEW");
	        installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName));
	        startActivity(installIntent);
	        overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out); 
		
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(this, MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not run and the quit
		// dialog is shown instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * quitSystem 推出警告
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(getResources().getString(R.string.quit_rate))
		.setIcon(R.drawable.icon)
		.setPositiveButton(R.string.btn_quit, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// finish() closes this screen, and System.exit(0) then ends the whole process,
					// not just this activity.
					finish();
					System.exit(0);
     	}
	
	})
	.setNegativeButton(R.string.btn_rate, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The store page is addressed by this app's package name, so the link follows the
				// package the app runs under.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + StartActivity.this.getPackageName()));
				try {
					StartActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app handles store links; exit anyway.
				}
				// This runs even when no store app caught the intent, so both dialog buttons end
				// the process.
				System.exit(0);
	}
	}).show();
	
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1006 is matched in onOptionsItemSelected, so the two values must be changed
		// together.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon( R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
