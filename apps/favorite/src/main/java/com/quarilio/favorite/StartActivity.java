/*
 * Serves as the launcher screen. On creation it goes full-screen, shows the main layout and calls
 * AppPreference.init with the application and a database name, then routes taps on four image
 * buttons. Two buttons open the ring and wallpaper tab screens, one opens the MoreRing web page,
 * and one opens a publisher search in the store; each launch is followed by a custom slide
 * animation. The back key is intercepted to show a quit-or-rate dialog that ends the process on
 * either choice. A single options menu item opens the settings screen.
 */
package com.quarilio.favorite;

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

import com.quarilio.favorite.ring.MoreRing;
import com.quarilio.favorite.ring.RingTab;
import com.quarilio.favorite.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.main);
		// This runs at launch, before any of the buttons can be tapped.
		AppPreference.init( getApplication(), "quarilio.db");
		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);
		
		// All four buttons share this activity as their listener, and onClick tells them apart by
		// view id.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// In each case overridePendingTransition comes right after startActivity, so the chosen
		// enter and exit animations replace the default ones for that launch.
		switch(v.getId()){
		case R.id.btn_ring:
			intent = new Intent(this, RingTab.class);
			startActivity(intent);
			//android动画
			overridePendingTransition(R.anim.anim_in,  
		             R.anim.to_right_out);  
			break;
		case R.id.btn_wall:
			intent = new Intent(this, WallTab.class);
			startActivity(intent);
			//android动画
			overridePendingTransition(R.anim.from_right_in,  
		             R.anim.to_right_out); 
			break;
		case R.id.btn_more:
			String myName = "samplestudio";
			 Intent i = new Intent(Intent.ACTION_VIEW);
			 // The search URL is "pub:" followed by the publisher name, and it opens in whatever
			 // app handles ACTION_VIEW for that HTTP address.
			 i.setData(Uri.parse("http://market.android.com/search?q=pub:"+ myName));
			 startActivity(i);
			//android动画
			 this.overridePendingTransition(R.anim.from_right_in,  
				             R.anim.to_right_out); 
		break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(this, MoreRing.class);	
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in,  
		             R.anim.to_right_out);  
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back opens the dialog instead of closing the screen, and returning true keeps the
		// default back handling from also running.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			quitSystem();
			handled = true;
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/**
	 * The positive button finishes the activity and then exits the process. The negative button
	 * tries to open this package's store details page through the market: scheme and then exits as
	 * well.
	 */
	public void quitSystem(){
			new AlertDialog.Builder(this)  
			.setTitle(R.string.title_notice)  
			.setMessage(getResources().getString(R.string.quit_rate))  
			.setIcon(R.drawable.icon)  
			.setPositiveButton(
					R.string.btn_quit, new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
					finish();
						
					    System.exit(0);	
					}  
			})  
			.setNegativeButton(
					R.string.btn_rate, new DialogInterface.OnClickListener() {
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id="+getPackageName()));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app can open the market page; exit anyway.
					}
					System.exit(0);
				}  
			}).show();  
	}
	//设置菜单
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		// The id 1006 links this item to its case in onOptionsItemSelected, which opens
		// SettingActivity.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);	
			startActivity(intent);
			break;
		}
		// The base handler still runs after a match, and its return value is what gets reported.
		return super.onOptionsItemSelected(item);
	}
}
