/*
 * Shows a full-screen start screen with four image buttons that lead to the ring screens, the
 * wallpaper screen and a store search. On creation it sets up the shared preference store and
 * routes every button click through one onClick switch on the view id. The back key does not close
 * the screen directly: it opens a dialog that either quits or opens this app's store page and then
 * ends the process. The options menu holds one settings entry, added under id 1006 and matched by
 * that same number when selected.
 */
package com.quarilio.iphoneTandroid;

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

import com.quarilio.iphoneTandroid.ring.MoreRing;
import com.quarilio.iphoneTandroid.ring.RingTab;
import com.quarilio.iphoneTandroid.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {
	private ImageButton btnRing, btnWall, btnMore, btnGreat;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);

        // Runs on each creation of this screen, passing the application context rather than the
        // activity, with a fixed store name.
        AppPreference.init(this.getApplication(), "quarilio.db");
        btnRing = (ImageButton) findViewById(R.id.btn_ring);
        btnWall = (ImageButton) findViewById(R.id.btn_wall);
        btnMore = (ImageButton) findViewById(R.id.btn_more);
        btnGreat = (ImageButton) findViewById(R.id.btn_great);

        // All four buttons share this activity as their listener, so a new button needs both a
        // listener here and a case in onClick.
        btnRing.setOnClickListener(this);
        btnWall.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnGreat.setOnClickListener(this);
    }

	public void onClick(View v) {
		// Each case calls overridePendingTransition right after startActivity, which is when the
		// platform applies it; the ring and great buttons use anim_in, the other two
		// from_right_in.
		switch (v.getId()) {
        case R.id.btn_ring:
        	Intent intent = new Intent(this, RingTab.class);	        
	        startActivity(intent);
	        overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
            break;
        case R.id.btn_wall:
        	Intent intent1 = new Intent(this, WallTab.class);	        
	        startActivity(intent1);
	        overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
            break;
        case R.id.btn_more:
        	// The name is appended to a publisher search query, so the store lists every app under
        	// that publisher.
        	String myName = "samplepublisher";
        	Intent installIntent = new Intent(Intent.ACTION_VIEW);
        	installIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" + myName));
        	startActivity(installIntent);
        	overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
            break;
        case R.id.btn_great:
        	Intent moreRingIntent = new Intent(this,  MoreRing.class);
        	startActivity(moreRingIntent);
        	overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
            break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Returning true consumes the back key, so the default finish never runs and the dialog
    	// decides instead.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		quitSystem();
    		return true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
  
    public void quitSystem()
    {
	    new AlertDialog.Builder(this).setTitle(R.string.title_notice)
	    	.setMessage(getResources().getString(R.string.quit_rate))
	        .setIcon(R.drawable.icon)
	        .setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	                finish();
	                // finish alone only closes this screen; System.exit(0) then ends the whole
	                // process.
	                System.exit(0);
	            }
	        }).setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			// getPackageName makes the link point at this app's own listing.
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
	                try {
	                	startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                	// No app handles store links; exit anyway.
	                }
	                // The process ends whether or not the store page opened.
	                System.exit(0);
	            }
	        }).show();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The id 1006 must stay equal to the case value in onOptionsItemSelected, or the item does
    	// nothing.
    	menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) 
    	{
            case 1006:
            	Intent intent = new Intent(StartActivity.this, SettingActivity.class);
            	startActivity(intent);
    			break;
        }
    	
    	// Other item ids fall through to the default handling.
    	return super.onOptionsItemSelected(item);
    }
}
