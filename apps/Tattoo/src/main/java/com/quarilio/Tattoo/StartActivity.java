/*
 * Full-screen launch menu that sets up the app's preference store in onCreate and then sends each
 * of four buttons through onClick to a ring screen, a wallpaper screen, a store search or an
 * in-app web page. The Back key does not close this screen directly. It opens a quit dialog whose
 * two buttons end the whole process, one of them after first opening this app's store listing. The
 * options menu adds one settings entry, whose item id must match the id checked in
 * onOptionsItemSelected.
 */
package com.quarilio.Tattoo;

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

import com.quarilio.Tattoo.ring.MoreRing;
import com.quarilio.Tattoo.ring.RingTab;
import com.quarilio.Tattoo.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for this window only, so the menu fills the screen.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// The application object is passed, not this activity, together with the store name the
		// preferences are kept under.
		AppPreference.init(getApplication(),"quarilio.db");
		btnRing=(ImageButton)findViewById(R.id.btn_ring);
		btnWall=(ImageButton)findViewById(R.id.btn_wall);
		btnMore=(ImageButton)findViewById(R.id.btn_more);
		btnGreat=(ImageButton)findViewById(R.id.btn_great);
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}
	/**
	 * Dispatches on the clicked view's id; an id not listed falls through without any action.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ring:
			Intent intent=new Intent(this,RingTab.class);
			startActivity(intent);
			// The transition override only affects the activity just started, so it has to follow
			// startActivity directly.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent intent2=new Intent(this,WallTab.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.from_right_in,
					R.anim.to_right_out);
			break;
		case R.id.btn_more:
			// Builds a store search for every app by this publisher, opened by whatever app
			// handles ACTION_VIEW for that link.
			String myName = "examplepublisher";
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setData(Uri
					.parse("http://market.android.com/search?q=pub:" + myName));
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in,
					R.anim.to_right_out);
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
		// Returning true consumes Back, so the default finish never runs and the dialog is the
		// only way out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The positive button finishes and kills the process; the negative button tries the store page
	 * for getPackageName() and then exits as well.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(StartActivity.this)
		.setTitle(R.string.title_notice)
		.setMessage(getResources().getString(R.string.quit_rate))
		.setIcon(R.drawable.icon)
		.setPositiveButton(R.string.btn_quit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						StartActivity.this.finish();
						System.exit(0);
					}
				})
		.setNegativeButton(R.string.btn_rate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent = new Intent(
								"android.intent.action.VIEW",
								Uri
										.parse("market://details?id="
												+ getPackageName()));
						try {
							StartActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No app handles store links; exit anyway.
						}
						// Reached whether or not the store link opened, so choosing rate always
						// quits the app.
						System.exit(0);
					}
				}).show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1006 is the key onOptionsItemSelected matches on, so both places must change
		// together.
		menu.add(Menu.NONE, 1006, Menu.NONE,
				R.string.title_setting).setIcon(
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
		// The settings screen is already started; the superclass result is returned only so other
		// ids keep default handling.
		return super.onOptionsItemSelected(item);
	}
}
