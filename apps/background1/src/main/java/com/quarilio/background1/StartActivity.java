/*
 * Home screen that hides the status bar, wires four image buttons to itself as the click listener
 * and sends each press to a screen or a store page. Back is caught and shows a quit dialog, and
 * both of the dialog's buttons end the process. The one options menu entry, numbered 1006, opens
 * the settings screen, so onCreateOptionsMenu and onOptionsItemSelected must use the same number.
 */
package com.quarilio.background1;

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

import com.quarilio.background1.ring.MoreRing;
import com.quarilio.background1.ring.RingTab;
import com.quarilio.background1.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

/** 首页 主界面。 */
public class StartActivity extends Activity implements View.OnClickListener {

	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView, so the layout is first drawn without
		// the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// The preference store is set up with the application context, not the activity, before
		// any button is wired and can open another screen.
		AppPreference.init(getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);

		// The activity itself handles all four buttons; onClick tells them apart by view id.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(this, RingTab.class);
			startActivity(intent);
			// Each case sets its transition right after its own startActivity, so the animation
			// applies to that launch.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent intent1 = new Intent(this, WallTab.class);
			startActivity(intent1);
			overridePendingTransition(R.anim.from_right_in,
					R.anim.to_right_out);
			break;
		case R.id.btn_more:
			// The publisher name is appended to a store web search URL and opened through an
			// implicit VIEW intent, so the system picks whichever installed app handles that link.
			String myName = "sampledev";
			Intent installIntent = new Intent("android.intent.action.VIEW");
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

	/** 监听物理按键点击事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isUsed = false;

		// Back is always consumed here, so it opens the quit dialog instead of closing the
		// activity; every other key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			isUsed = true;
		}

		return isUsed || super.onKeyDown(keyCode, event);
	}

	/** 退出系统 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice)
				.setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// finish() followed by System.exit(0) ends the whole process, not
								// just this screen.
								finish();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Builds a link to this app's own store details page from
								// getPackageName().
								Intent intent = new Intent(
										"android.intent.action.VIEW",
										Uri.parse("market://details?id="
												+ getPackageName()));
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// No app handles store links; exit anyway.
								}

								// Runs whether or not the store page opened, so choosing Rate also
								// quits the app.
								System.exit(0);
							}
						}).show();
	}

	/** 选项菜单基本处理 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0, item id 1006, order 0; the id is the one matched in onOptionsItemSelected.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1006: // 设置
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
