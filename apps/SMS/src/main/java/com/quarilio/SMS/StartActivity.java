/*
 * Serves as the launcher screen. It goes full screen, calls AppPreference.init with the
 * application and a database name, and routes four image buttons through one click handler. The
 * buttons open the ringtone tab, the wallpaper tab, a publisher search in the app store, or the
 * MoreRing web page, each with its own transition animation. Back never closes the screen
 * directly; it opens a dialog whose two buttons both end the process, one after opening this app's
 * store listing. An options menu item opens the settings screen.
 */
package com.quarilio.SMS;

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

import com.quarilio.SMS.ring.MoreRing;
import com.quarilio.SMS.ring.RingTab;
import com.quarilio.SMS.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener{
	private ImageButton btnRing,btnWall,btnMore,btnGreat;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
       	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
    	// Runs on every onCreate, including recreation after a configuration change, and before
    	// any button can be tapped.
    	AppPreference.init(this.getApplication(),"quarilio.db");
    	
    	
    	btnRing=(ImageButton)findViewById(R.id.btn_ring);
    	btnWall=(ImageButton)findViewById(R.id.btn_wall);
    	btnMore=(ImageButton)findViewById(R.id.btn_more);
    	btnGreat=(ImageButton)findViewById(R.id.btn_great);
    	
    	// All four buttons share this activity as their listener, and onClick tells them apart by
    	// view id.
    	btnRing.setOnClickListener(this);
    	btnWall.setOnClickListener(this);
    	btnMore.setOnClickListener(this);
    	btnGreat.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Views whose ids are not listed reach default and do nothing.
		switch(v.getId()){
		case R.id.btn_ring:
			Intent intent=new Intent(this,RingTab.class);
			startActivity(intent); 
			// overridePendingTransition has to follow startActivity directly to replace the
			// system's default transition for this launch.
			overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent intent2=new Intent(this,WallTab.class);
			startActivity(intent2); 
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		case R.id.btn_more:
			final String myName="examplepublisher";
			// The implicit VIEW intent lets whichever installed app handles the web link show the
			// publisher search.
			Intent installIntent = new Intent(Intent.ACTION_VIEW);   
			installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:"+myName));
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(this,MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the default handling does not finish the activity; the dialog
		// decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	public void quitSystem(){
		 new AlertDialog.Builder(this)
		    	.setTitle(R.string.title_notice)
		    	.setMessage(getResources().getString(R.string.quit_rate))
		    	.setIcon(R.drawable.icon)
		    	.setPositiveButton(R.string.btn_quit,new DialogInterface.OnClickListener(){
		    		@Override
						public void onClick(DialogInterface dialog, int which) {
							StartActivity.this.finish();
							// Ends the whole process, so any other activities still in it go too,
							// not just this one.
							System.exit(0);				
					}
				})
		    	.setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listing is built from getPackageName, so it always matches the
						// installed package.
						Intent intent = new Intent("android.intent.action.VIEW", Uri
								.parse("market://details?id=" + getPackageName()));
						// If no app handles store links, the exception is swallowed so the exit
						// below still runs.
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No app handles store links; exit anyway.
						}
						// Runs as soon as startActivity returns, ending this process whether or
						// not a store app opened.
						System.exit(0);
					}
				})
		    	.show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		// The item id 1006 must match the case in onOptionsItemSelected, or the item does nothing.
		menu.add(0,1006,0,R.string.title_setting).setIcon(R.drawable.ic_menu_set);
	     return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	       switch (menuItem.getItemId()) {
	       case 1006:
	         Intent intent = new Intent(this,SettingActivity.class);
	         startActivity(intent);
	         break;
	       }
	       return super.onOptionsItemSelected(menuItem);
	 }

}
