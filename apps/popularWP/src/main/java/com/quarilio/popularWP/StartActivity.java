/*
 * Full-screen launcher screen that loads the app's preference store and sends each of four image
 * buttons to its own destination: ringtone tabs, wallpaper tabs, a web search for the publisher's
 * apps, or an in-app web page. The Back key opens a quit-or-rate dialog, and both of its buttons
 * end the process. An options menu item opens the settings screen.
 */
package com.quarilio.popularWP;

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

import com.quarilio.popularWP.ring.MoreRing;
import com.quarilio.popularWP.ring.RingTab;
import com.quarilio.popularWP.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements OnClickListener {

	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		// 初始化配置文件
		AppPreference.init(getApplication(), "quarilio.db");

		
		// Views are looked up only after setContentView has inflated the layout; onClick tells the
		// buttons apart by view id.
		btnRing = (ImageButton) this.findViewById(R.id.btn_ring);
		btnWall = (ImageButton) this.findViewById(R.id.btn_wall);
		btnMore = (ImageButton) this.findViewById(R.id.btn_more);
		btnGreat = (ImageButton) this.findViewById(R.id.btn_great);

		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);

	
	}

	@Override
	public void onClick(View v) {

		// overridePendingTransition is called right after each startActivity so that the new
		// screen uses these animations instead of the default ones.
		switch (v.getId()) {
		
		case R.id.btn_ring:// 铃声
			Intent intent = new Intent(this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_wall:// 壁纸
			Intent WPList = new Intent(this, WallTab.class);
			startActivity(WPList);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_more:// 更多应用
			String myName = "samplepublisher";
			String uri = "http://market.android.com/search?q=pub:" + myName;
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setData(Uri.parse(uri));// 查询应用对应的网页
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_great:// 更多
			Intent moreRingIntent = new Intent(this, MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
			
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes Back, so the default finish never runs and the dialog decides
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			{
				quitSystem();
			}
			return true;
		} else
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
								// Finishing before System.exit removes the activity before the
								// process ends.
								StartActivity.this.finish();
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+getPackageName()));
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// No app handles store links; exit anyway.
								}
														
								// This runs right after startActivity returns, so the process ends
								// whether or not the store page opened.
								System.exit(0);
							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The id 1006 is matched in onOptionsItemSelected, so both places must use the same value.
		menu.add(Menu.NONE, 1006, Menu.NONE, R.string.title_setting)
				.setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
	
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
