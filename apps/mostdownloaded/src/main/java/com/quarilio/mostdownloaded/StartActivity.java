/*
 * Home screen that leads to the ringtone, wallpaper and recommendation screens and to a store
 * search, and controls how the user leaves the app. onCreate binds the four buttons to onClick,
 * which dispatches on the view id. onKeyDown catches the back key, so leaving from here always
 * goes through the quit-or-rate dialog in quitSystem. The options menu adds a single settings
 * item, which is handled by its id.
 */
package com.quarilio.mostdownloaded;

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

import com.quarilio.mostdownloaded.ring.MoreRing;
import com.quarilio.mostdownloaded.ring.RingTab;
import com.quarilio.mostdownloaded.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

/**
 * Content: It shows different categories for ringtone, wallpaper, more and great services
 */
public class StartActivity extends Activity implements View.OnClickListener {
	
	private ImageButton btnRing,btnWall,btnMore,btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN); 	
		
		setContentView(R.layout.main);
		// AppPreference is set up before any listener is attached, so it is ready before a tap can
		// start any of the screens below.
		AppPreference.init(getApplication(), "quarilio.db");
		
		btnRing = (ImageButton) this.findViewById(R.id.btn_ring);
		btnWall = (ImageButton) this.findViewById(R.id.btn_wall);
		btnMore = (ImageButton) this.findViewById(R.id.btn_more);
		btnGreat = (ImageButton) this.findViewById(R.id.btn_great);
		
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
		
	}

	public void onClick(View v) {
		Intent intent;	
		// Each branch starts its screen and then calls overridePendingTransition, which replaces
		// the transition of the activity just started. Ring and great enter with anim_in, while
		// wall and more enter with from_right_in.
		switch (v.getId()){
		   case R.id.btn_ring:
			   intent = new Intent(this,RingTab.class);
			   startActivity(intent);
			   overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			   break;
		   case R.id.btn_wall:
			   intent = new Intent(this,WallTab.class);
			   startActivity(intent);
			   overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			   break;
		   case R.id.btn_more:
			   String myName = "sampledev";   
			   intent = new Intent(Intent.ACTION_VIEW);
			   // Opens a store search for the publisher name in myName, through whichever app
			   // handles ACTION_VIEW for this link.
			   intent.setData(Uri.parse("http://market.android.com/search?q=pub:"+myName));
			   startActivity(intent);
			   overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			   break;
		   case R.id.btn_great:
			   intent = new Intent(StartActivity.this,MoreRing.class);
			   startActivity(intent);
			   overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			   break;
		   default:
			   break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and replaced by the exit dialog. Every other key gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void quitSystem() {
		new AlertDialog.Builder(StartActivity.this).setTitle(
				R.string.title_notice).setMessage(
						getResources().getString(R.string.quit_rate)).setIcon(
				R.drawable.icon).setPositiveButton(R.string.btn_quit,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						// Quitting finishes this activity and then ends the whole process.
						System.exit(0);
					}

				}).setNegativeButton(R.string.btn_rate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The market link is built from getPackageName(), so it points at whatever
						// package this build runs as. The process ends whether or not the link
						// opened.
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No app handles store links; exit anyway.
						}
						System.exit(0);
					}
				}).show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1006 is matched literally in onOptionsItemSelected, so changing it here means
        // changing it there too.
        menu.add(0, 1006, 0, R.string.title_setting)
            .setIcon(R.drawable.ic_menu_set);
        return super.onCreateOptionsMenu(menu);
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
        switch (item.getItemId()) {
        case 1006:
        	intent = new Intent(StartActivity.this,SettingActivity.class);
			startActivity(intent);
            break;
        }
        
        // The super call runs after the settings screen has started, and its result is returned
        // for every item, including 1006.
        return super.onOptionsItemSelected(item);
    }
	
}
