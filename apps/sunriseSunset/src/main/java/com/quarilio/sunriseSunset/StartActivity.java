/*
 * Full-screen start screen with four image buttons, set up once the shared preference store is
 * ready. Each button opens a screen or a store page with a slide animation. The back key is taken
 * over by a dialog that offers to quit or to rate the app, and the options menu adds a settings
 * entry.
 */
package com.quarilio.sunriseSunset;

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

import com.quarilio.sunriseSunset.ring.MoreRing;
import com.quarilio.sunriseSunset.ring.RingTab;
import com.quarilio.sunriseSunset.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {

	private ImageButton btnRing, btnWall, btnGreat, btnMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so the main layout fills the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// Sets up the shared preference store here, in onCreate, before the listeners are
		// attached, so it exists before any button can start another screen.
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

	

	@Override
	public void onClick(View v) {
	// Each case starts its target and then calls overridePendingTransition, which must come right
	// after startActivity to animate that change of screen.
	switch(v.getId()){
	case R.id.btn_ring:{
		Intent intent = new Intent(StartActivity.this,RingTab.class);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
	}break;
	case R.id.btn_wall:{
		Intent intent = new Intent(StartActivity.this,WallTab.class);
		startActivity(intent);
		overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
	}break;
	case R.id.btn_more:{
		String myName = "examplepublisher";
		// A plain view intent on a web search URL, so any app that handles such links may open it,
		// not only a store app.
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setData(Uri
				.parse("http://market.android.com/search?q=pub:" + myName));
		startActivity(installIntent);
		overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
	}break;
	case R.id.btn_great:{
		Intent moreRingIntent = new Intent(StartActivity.this,MoreRing.class);
		startActivity(moreRingIntent);
		overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
	}break;
	
	}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default back handling from closing the activity, so leaving
		// goes only through the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice)
				.setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// finish closes this activity first, then System.exit ends the
								// whole process.
								finish();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent("android.intent.action.VIEW", 
										Uri.parse("market://details?id="+ getPackageName()));
								// Without this catch, a device with no app for market links would
								// crash here, and the exit below would never run.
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
		// Item id 1006 is matched by hand in onOptionsItemSelected, so the two values must stay
		// the same.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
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

		// The item is still passed to the superclass after the settings screen is started.
		return super.onOptionsItemSelected(item);
	}
}
