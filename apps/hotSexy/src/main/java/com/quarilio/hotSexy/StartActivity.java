/*
 * Launcher screen that shows four full-screen image buttons and sends each tap to one of four
 * places: a ringtone list, a wallpaper list, the store's publisher search, or an in-app
 * recommendation page. Each of these opens with a slide animation. One listener, this activity,
 * handles all four buttons by switching on the view id. Back opens a dialog instead of closing,
 * and both of its buttons end the process, one after trying to open this app's store listing. An
 * options menu item leads to settings.
 */
package com.quarilio.hotSexy;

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

import com.quarilio.hotSexy.ring.MoreRing;
import com.quarilio.hotSexy.ring.RingTab;
import com.quarilio.hotSexy.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener{
	private ImageButton btnRing,btnWall,btnMore,btnGreat;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window. It is set before the content view is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        // Opens the "quarilio.db" preference store when the launcher screen is created.
        AppPreference.init(getApplication(), "quarilio.db");
        
        // These ids must exist in the main layout. If one is missing, findViewById returns null
        // and the setOnClickListener calls below throw.
        btnRing = (ImageButton)findViewById(R.id.btn_ring);
        btnWall = (ImageButton)findViewById(R.id.btn_wall);
        btnMore = (ImageButton)findViewById(R.id.btn_more);
        btnGreat = (ImageButton)findViewById(R.id.btn_great);
        
        btnRing.setOnClickListener(this);
        btnWall.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnGreat.setOnClickListener(this);
    }

	public void onClick(View v) {
		// The clicked view's id picks the target screen. Any id not listed reaches default and
		// does nothing.
		switch (v.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(this, RingTab.class);
			startActivity(intent);
			// overridePendingTransition must come right after startActivity to replace the default
			// animation for that switch.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_wall:
			Intent intent2 = new Intent(this, WallTab.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_more:
			// Builds a store search query for this publisher name. The ACTION_VIEW intent goes to
			// whatever app handles that web address.
			String myName = "examplepublisher";
    		Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pub:"
    		+ myName));
			startActivity(intent3);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
			
		case R.id.btn_great:{
			Intent moreRingIntent = new Intent(this, MoreRing.class);
	        startActivity(moreRingIntent);
	        overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
		}break;

		default:
			break;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back so the default finish never runs and the dialog decides
		// instead. Every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(R.string.title_notice)// 设置对话框标题
				.setMessage(getResources().getString(R.string.quit_rate))// 设置显示的内容
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {// 添加确定按钮
							public void onClick(DialogInterface dialog,
									int which) {// 确定按钮的响应事件
								StartActivity.this.finish();
								// Coming after finish, this ends the whole process, not just this
								// screen.
								System.exit(0);

							}
						}).setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The market scheme plus this package name opens the app's own
								// store listing.
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("market://details?id="+StartActivity.this.getPackageName()));
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											// No app handles store links; exit anyway.
										}
										// Runs whether or not the store opened, so the process
										// ends either way.
										System.exit(0);
							}

						}).show();// 在按键响应事件中显示此对话框
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 1006 is the item id matched in onOptionsItemSelected, so the two must stay in step.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1006:{
			 Intent intent = new Intent(StartActivity.this, SettingActivity.class);
		     startActivity(intent);
		}
		}
		return super.onOptionsItemSelected(item);
	}
}
