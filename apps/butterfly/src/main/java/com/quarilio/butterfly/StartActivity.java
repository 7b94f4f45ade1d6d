/*
 * Launcher screen that opens the app's full-screen main layout and sets up the preference store.
 * It then sends each of its four buttons to a screen or to a publisher search in the store.
 * Pressing back does not leave directly; it shows a quit-or-rate dialog that ends the process
 * either way. An options menu offers a settings screen. The button fields are assigned only in
 * onCreate, so onClick relies on onCreate having run first.
 */
package com.quarilio.butterfly;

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

import com.quarilio.butterfly.ring.MoreRing;
import com.quarilio.butterfly.ring.RingTab;
import com.quarilio.butterfly.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {

	private ImageButton btnRing, btnWall, btnMore, btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar for this activity's window only; the screens it starts set their
		// own window flags.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// Runs on each creation of this activity, before any button is wired, so the preference
		// store is ready before any other screen can be opened from here.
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

	public void onClick(View v) {

		// Dispatch is by view id, so a view with any other id falls through every case and nothing
		// happens.
		switch (v.getId()) {
		case R.id.btn_ring: {
			Intent intent = new Intent(StartActivity.this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		}
		case R.id.btn_wall: {
			Intent intent = new Intent(StartActivity.this, WallTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		}
		case R.id.btn_more: {

			String myName = "examplepublisher";
			// A plain VIEW action on an http URL lets the system choose which installed app opens
			// the publisher search.
			Intent installIntent = new Intent("android.intent.action.VIEW");
			installIntent.setData(Uri
					.parse("http://market.android.com/search?q=pub:" + myName));
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		}
		case R.id.btn_great: {

			Intent moreRingIntent = new Intent(StartActivity.this,
					MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back here replaces the default finish with the dialog; every other key keeps
		// the default handling.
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
								finish();
								// finish alone would only close this screen, so the process is
								// then ended outright.
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Builds the store link from this app's own package name, so the
								// link follows the package without needing a change.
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
		// Item id 1006 is the only link to onOptionsItemSelected and must match the case there.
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
		return super.onOptionsItemSelected(item);
	}
}
