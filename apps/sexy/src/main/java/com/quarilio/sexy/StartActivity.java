/*
 * Serves as the launcher screen: it goes full screen, sets up the shared preference store, and
 * sends each of four image buttons through one click handler that starts a ring list, a wallpaper
 * list, a store search or an in-app web page, each with a slide animation. Back is caught to show
 * a quit-or-rate dialog, and both choices end the whole process. The options menu adds one
 * settings entry that opens the settings screen.
 */
package com.quarilio.sexy;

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

import com.quarilio.sexy.ring.MoreRing;
import com.quarilio.sexy.ring.RingTab;
import com.quarilio.sexy.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

// 初始化画面
public class StartActivity extends Activity implements View.OnClickListener
{
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);
        
        // This runs before the click listeners are attached, so the store is set up before any
        // button can open another screen.
        AppPreference.init(getApplication(), "quarilio.db");
        
        btnRing = (ImageButton) this.findViewById(R.id.btn_ring);
        btnWall = (ImageButton) this.findViewById(R.id.btn_wall);
        btnMore = (ImageButton) this.findViewById(R.id.btn_more);
        btnGreat = (ImageButton) this.findViewById(R.id.btn_great);
        
        // 添加按钮监听事件
        btnRing.setOnClickListener(this);
        btnWall.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnGreat.setOnClickListener(this);
        
    }

	@Override
	public void onClick(View view) {	
		Intent intent;
		// One listener serves all four buttons. The view id picks the branch, and any other id
		// does nothing.
		switch (view.getId()) {
		case R.id.btn_ring:
			intent = new Intent(StartActivity.this,RingTab.class);
			startActivity(intent);
			// This has to come straight after startActivity so that it replaces the default
			// animation for this switch of screens.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			intent = new Intent(StartActivity.this,WallTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName = "samplepublisher";
			Intent installIntent = new Intent(Intent.ACTION_VIEW); 
			// An ACTION_VIEW intent opens a store search that lists apps by the publisher named
			// above.
			installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName)); 
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(StartActivity.this, MoreRing.class);
    		startActivity(moreRingIntent);
    		overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		default:
			break;
		}		
	}		

    /**
     * This returns true after showing the dialog, so the default Back handling, which would finish
     * this screen, is skipped. All other keys go to the superclass.
     */
    public boolean onKeyDown( int iKeyCode, KeyEvent event )
    {
    	// 如果按的是后退键
        if ( iKeyCode == KeyEvent.KEYCODE_BACK )
        {
        	quitSystem();
        	return true;
        }
        return super.onKeyDown( iKeyCode, event );
    }  
    

    
    /**
     * The positive button quits. The negative button tries to open this app's store page and then
     * quits as well, so neither button keeps the app running.
     */
    public void quitSystem()
    {
  	    new AlertDialog.Builder(this)
  		    .setTitle(R.string.title_notice)
  		    .setMessage(getResources().getString(R.string.quit_rate))
  		    .setIcon( R.drawable.icon)
  		    .setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener() {
  		    	public void onClick(DialogInterface dialog, int which) {
  		    		
  		        	finish();
  		            // finish() alone would close only this screen. System.exit(0) then ends the
  		            // whole process.
  		            System.exit(0);
   		    	}
   		    })
   	        .setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
  	    		public void onClick(DialogInterface dialog, int which) {
  	    			
  	        			// The link is built from getPackageName(), so it points to this app's own
  	        			// store listing.
  	        			Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=" + getPackageName()));
  	        			try {
  	        				startActivity(intent);
  	        			} catch (ActivityNotFoundException e) {
  	        				// No app handles store links; exit anyway.
  	        			}
  	       				// This sits outside the try, so the process exits whether or not the store
  	       				// page opened.
  	       				System.exit(0);
 	    		}
      	    })
  		    .show();
          
  	    
    }    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Id 1006 is the value matched in onOptionsItemSelected. Group 0 and Menu.NONE leave it
    	// ungrouped and unordered.
    	menu.add(0, 1006, Menu.NONE, R.string.title_setting)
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
		}
		return super.onOptionsItemSelected(item);
	}       
    
}
