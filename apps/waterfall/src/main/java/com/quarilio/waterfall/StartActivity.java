/*
 * Full-screen home menu that sets up AppPreference with the application object, then routes four
 * image buttons. They open the ringtone tabs, the wallpaper tabs, a store search by publisher, and
 * MoreRing, each with its own enter and exit animation. Back is intercepted to show a quit-or-rate
 * dialog instead of closing the activity. The options menu adds one settings item that opens
 * SettingActivity.
 */
package com.quarilio.waterfall;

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

import com.quarilio.utils.AppPreference;
import com.quarilio.waterfall.ring.MoreRing;
import com.quarilio.waterfall.ring.RingTab;
import com.quarilio.waterfall.wallpaper.WallTab;

public class StartActivity extends Activity implements View.OnClickListener {
	
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before setContentView so the layout is inflated into a window that already hides the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.main);
		
		AppPreference.init( this.getApplication(), "quarilio.db" );
		
		btnRing = (ImageButton)findViewById(R.id.btn_ring);
		btnWall = (ImageButton)findViewById(R.id.btn_wall);
		btnMore = (ImageButton)findViewById(R.id.btn_more);
		btnGreat = (ImageButton)findViewById(R.id.btn_great);
		
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_ring:{
			Intent intent = new Intent(this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			break;
		}
		case R.id.btn_wall:{
			Intent intent = new Intent(this,WallTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		}
		case R.id.btn_more:{
			String myName = "samplepublisher";
        	// The web search link is handed to whatever app handles ACTION_VIEW for that URL.
        	Intent installIntent = new Intent("android.intent.action.VIEW");
        	installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName));
        	startActivity(installIntent);
        	overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
            break;
		}
		case R.id.btn_great:{
			Intent moreRingIntent = new Intent(this, MoreRing.class);
			startActivity(moreRingIntent);	
			overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			break;
		}
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and always leads to the quit dialog. Every other key gets the default
		// handling, whose result is returned.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quitSystem();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
		/**
		 * Both buttons end the process with System.exit. Quit finishes the activity first. Rate
		 * first tries to open this package's store page; if no app handles the market link, the
		 * exception is ignored and the exit still happens. The dialog is cancelable, so dismissing
		 * it keeps the app running.
		 */
		public void quitSystem() {
			new AlertDialog.Builder(this).setTitle(R.string.title_notice)
					.setMessage(getResources().getString(R.string.quit_rate))
					.setIcon(R.drawable.icon)
					.setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							StartActivity.this.finish();
							System.exit(0);
						}
					}).setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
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
			// Item id 1006 must match the constant checked in onOptionsItemSelected.
			menu.add(0,1006,0,R.string.title_setting).setIcon(R.drawable.ic_menu_set);
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem menuItem) {
			final int setting = 1006;
			Intent intent;
			
			switch(menuItem.getItemId()){
			case setting:
				intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
			// The superclass result is returned even after the settings item has been handled
			// here.
			return super.onOptionsItemSelected(menuItem);
		}

}
