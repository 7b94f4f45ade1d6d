/*
 * Full-screen start screen that first sets up the preference store, then sends four image buttons
 * to the ringtone tab, the wallpaper tab, the extra-ringtone page or a store search, each with a
 * slide animation. The back key does not leave directly: it opens a dialog whose two buttons both
 * end the process, one of them after opening this app's store page. The options menu adds one item
 * that opens the settings screen.
 */
package com.quarilio.Iphone;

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

import com.quarilio.Iphone.ring.MoreRing;
import com.quarilio.Iphone.ring.RingTab;
import com.quarilio.Iphone.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {
	
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The flag is passed as both value and mask, so full-screen is switched on and no other
		// window flags change.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.main);
		
		// This comes before any button can start a screen that reads preferences, so "quarilio.db"
		// is ready when they open.
		AppPreference.init(this.getApplication(), "quarilio.db"); //初始化数据库
		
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
	public void onClick(View v) 
	{
		// One listener serves all four buttons, and the clicked view's id picks the target; a
		// click from any other id does nothing.
		switch(v.getId())
		{
		case R.id.btn_ring:
			Intent intent = new Intent(StartActivity.this, RingTab.class);
			this.startActivity(intent);
			// Called right after startActivity, so this animation pair replaces the default
			// transition for that launch only.
			StartActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			intent = new Intent(StartActivity.this, WallTab.class);
			this.startActivity(intent);
			StartActivity.this.overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName = "samplepublisher";
			// ACTION_VIEW with a search link lets whichever app handles the link show the
			// publisher's listing.
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:"+myName));
			startActivity(installIntent);
			StartActivity.this.overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(StartActivity.this, MoreRing.class);
			this.startActivity(moreRingIntent);
			StartActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity is not finished by default and the
		// dialog decides what happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		} 
		else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void quitSystem()
	{
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(this.getResources().getString(R.string.quit_rate))
		.setIcon(R.drawable.icon)
		
		.setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int i) 
			{
				// finish closes this screen and System.exit(0) then ends the whole process,
				// including any other open screens of the app.
				StartActivity.this.finish();
				System.exit(0);
			}
		})
		.setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The link is built from this app's own package name, so it opens this app's page
				// in the store.
				Intent intent = new Intent("android.intent.action.VIEW", 
						Uri.parse("market://details?id="+StartActivity.this.getPackageName()));
				try {
					StartActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app handles store links; exit anyway.
				}
				// The process exits whether or not the store page could be opened.
				System.exit(0);
			}
		})
		.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    
	    // The id 1006 is the value onOptionsItemSelected matches, so the two must change together.
	    menu.add(0, 1006, Menu.NONE, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
	    return super.onCreateOptionsMenu(menu);    
	}    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
	    switch (item.getItemId()) {    
	    case 1006:
	    	Intent intent = new Intent(StartActivity.this, SettingActivity.class);
	    	startActivity(intent); 
	        break;    
	    }    

	    // The superclass result is returned even after the settings screen has been started.
	    return super.onOptionsItemSelected(item);    
	}
}
