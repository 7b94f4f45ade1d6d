/*
 * Shows a fullscreen launcher screen with four image buttons that open two in-app tabs, a
 * recommendations page, or a store search for the publisher's apps, all dispatched through one
 * onClick switch on view id. The back key never closes the screen directly; it opens a dialog that
 * either ends the process or first opens this app's store page. The options menu adds one entry
 * that opens SettingActivity.
 */
package com.quarilio.popular;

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

import com.quarilio.popular.ring.MoreRing;
import com.quarilio.popular.ring.RingTab;
import com.quarilio.popular.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {
	private ImageButton btnRing, btnWall, btnMore, btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// Preferences are initialised with the application object rather than this activity, and
		// this runs on every creation, including re-creation after a configuration change.
		AppPreference.init(this.getApplication(),
				"quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);
		// All four buttons share this activity as their listener, so onClick must tell them apart
		// by view id.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(this, RingTab.class);
			// overridePendingTransition only affects the transition when it is called right after
			// startActivity, so each branch keeps this order.
			startActivity(intent);
			// 增加动画设置
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent intent_wall = new Intent(this, WallTab.class);
			startActivity(intent_wall);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName = "examplepub";
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			// The query is "pub:" followed by the publisher name, opened by whatever app handles
			// web links.
			installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:"+ myName));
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is always consumed here, so the default handler never finishes the activity; only
		// the dialog can end it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// 退出对话框
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice)
				.setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								StartActivity.this.finish();
								// finish alone would leave the process running; exit(0) ends it
								// straight after.
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 跳转到market软件
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ getPackageName()));
								// The store link uses this app's package name as its id; if no app
								// can open it, the exception is swallowed and the process still
								// exits below.
								try {
									StartActivity.this.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// No app handles store links; exit anyway.
								}
								System.exit(0);
							}
						}).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The literal id 1006 is what onOptionsItemSelected matches to open the settings screen.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		}

		// Default handling still runs after the settings screen starts, and its result is returned
		// for every item.
		return super.onOptionsItemSelected(menuItem);

	}
}
