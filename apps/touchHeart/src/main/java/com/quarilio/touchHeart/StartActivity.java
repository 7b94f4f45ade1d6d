/*
 * Landing screen: four image buttons open the ringtone tab, the wallpaper tab, a store search for
 * the publisher's apps, or the MoreRing screen, each with its own slide animation. The back key is
 * taken over to show a quit-or-rate dialog that ends the process on either choice. The options
 * menu holds one entry that opens SettingActivity.
 */
package com.quarilio.touchHeart;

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

import com.quarilio.touchHeart.ring.MoreRing;
import com.quarilio.touchHeart.ring.RingTab;
import com.quarilio.touchHeart.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener{
	private ImageButton btnRing,btnWall,btnMore,btnGreat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.main);
		// Preferences are set up before any listener is attached, so no button handler can run
		// ahead of init.
		AppPreference.init(getApplication(),"quarilio.db");
		btnRing=(ImageButton)findViewById(R.id.btn_ring);
		btnWall=(ImageButton)findViewById(R.id.btn_wall);
		btnMore=(ImageButton)findViewById(R.id.btn_more);
		btnGreat=(ImageButton)findViewById(R.id.btn_great);
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_ring:
			// Declared inside the switch, this variable stays in scope for the btn_wall case
			// below, which assigns its own new Intent to it.
			Intent intent;
			intent = new Intent();
			intent.setClass(StartActivity.this, RingTab.class);
			startActivity(intent);  	
			// Called right after startActivity so the custom animation applies to that transition.
			overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			intent = new Intent();
			intent.setClass(StartActivity.this, WallTab.class);
			startActivity(intent);  	
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName="examplepublisher";
			// ACTION_VIEW on a store search link lets the store app or a browser list the apps of
			// the publisher named in myName.
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setData(Uri
					.parse("http://market.android.com/search?q=pub:"
							+ myName));
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(this, MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
        default:break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		boolean result = false;
		// Returning true stops the default back handling, so the screen stays until a dialog
		// button is chosen; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			result = true;
		}else {
			result= super.onKeyDown(keyCode, event);
		}
		return result;
	}
	//提示评论，退出系统
	public void quitSystem(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(getResources().getString(R.string.quit_rate))
		.setIcon(R.drawable.icon)
		.setPositiveButton(R.string.btn_quit, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StartActivity.this.finish();
				// Ends the whole process, not just this screen.
				System.exit(0);				
			}
		})			
		.setNegativeButton(R.string.btn_rate, 
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // Builds the market details link for this package's own store page.
			    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
			    try {
			    	startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			    	// No app handles store links; exit anyway.
			    }
			    // The process exits right after the request, whether or not a store app took it.
			    System.exit(0);
			}
		})
		.show();
		
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1006 is what onOptionsItemSelected matches, so both must change together.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(
				R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1006:
			Intent intent = new Intent(StartActivity.this,
					SettingActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

		// The superclass result is returned even when 1006 was handled.
		return super.onOptionsItemSelected(item);
	}
	
}
