/*
 * Shows a full-screen start screen with four image buttons. Each button opens another screen or a
 * store search page, with a slide animation. onCreate must run first, because it initialises
 * AppPreference storage and binds the buttons. The back key is intercepted to show a quit dialog,
 * and both of its choices end the process; one first opens this app's store page. An options menu
 * item with a fixed id opens the settings screen.
 */
package com.quarilio.animal;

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

import com.quarilio.animal.ring.MoreRing;
import com.quarilio.animal.ring.RingTab;
import com.quarilio.animal.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity  extends Activity implements View.OnClickListener{

	private ImageButton btnRing,btnWall,btnMore,btnGreat;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
            super.onCreate(savedInstanceState);
            // Window flags are set before setContentView, so the layout is shown without the
            // status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                    WindowManager.LayoutParams.FLAG_FULLSCREEN); 
            setContentView(R.layout.main);
            // Runs on each creation with the application context and a storage name, before any
            // button can be pressed.
            AppPreference.init(getApplication(), "quarilio.db");
            
            btnRing = (ImageButton) findViewById(R.id.btn_ring);
            btnWall = (ImageButton) findViewById(R.id.btn_wall);
            btnMore = (ImageButton) findViewById(R.id.btn_more);
            btnGreat = (ImageButton) findViewById(R.id.btn_great);
            
            // All four buttons share this activity as their listener, so onClick tells them apart
            // only by view id.
            btnRing.setOnClickListener(this);
            btnWall.setOnClickListener(this);
            btnMore.setOnClickListener(this);
            btnGreat.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_ring:
			// Each case starts its target first and then calls overridePendingTransition, which
			// only applies to the launch that was just started.
			Intent intent = new Intent(this,RingTab.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent wall = new Intent(this, WallTab.class);
            startActivity(wall);
            overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName = "samplepub";
	        // An implicit view intent, so whichever installed app handles the URL opens the
	        // publisher search.
	        Intent installIntent = new Intent(Intent.ACTION_VIEW);  
	        installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName));  
	        startActivity(installIntent);  
	        overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_great:
            Intent moreRingIntent = new Intent(this,MoreRing.class);
            startActivity(moreRingIntent);
            overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
            break;
		}
		
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){
        // Returning true consumes back, so the activity is not closed directly and the dialog
        // decides instead.
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	quitSystem();
        	return true;
        }else
            return super.onKeyDown(keyCode,event);
    }
    
    /**退出**/
  	public void quitSystem(){
  		new AlertDialog.Builder(this)
  			 .setTitle(R.string.title_notice)
  	         .setMessage(getResources().getString(R.string.quit_rate))
  	         .setIcon(R.drawable.icon)
  	         .setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener(){
  	         public void onClick(DialogInterface dialog, int which) {
  	        	 // finish followed by System.exit ends the whole process, not only this screen.
  	        	 StartActivity.this.finish();
  	        	 System.exit(0);
  	             }
  	         }).setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener(){
  	         public void onClick(DialogInterface dialog, int which) {
  	        	 	// Builds the store page link from this app's package name; System.exit below
  	        	 	// runs whether or not a handler was found.
  	        	 	Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" +getPackageName()));
          		 	try {
          		 		startActivity(intent);
          		 	} catch (ActivityNotFoundException e) {
          		 		// No app handles store links; exit anyway.
          		 	}
          		 	System.exit(0);
  	             }
  	         }).show();
  	}
  	
  	public boolean onCreateOptionsMenu(Menu menu){
          // item id 1006 opens the settings screen
          menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
          return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
          switch(item.getItemId()){
          // Matches the id added in onCreateOptionsMenu; control still reaches the super call
          // after the switch.
          case 1006:
        	  Intent intent = new Intent(this, SettingActivity.class);
        	  startActivity(intent);
        	  
        	  break;
          }
          return super.onOptionsItemSelected(item);
	}
}
