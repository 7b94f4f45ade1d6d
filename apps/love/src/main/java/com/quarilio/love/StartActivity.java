/*
 * Full-screen start menu that sets up AppPreference storage, then sends each of its four image
 * buttons to a screen or to a store search, each launch followed by a custom transition. The back
 * key is caught and opens a quit/rate dialog; both choices end the process. The options menu adds
 * one settings entry whose id, 1006, is matched again when an item is selected.
 */
package com.quarilio.love;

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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.quarilio.love.ring.MoreRing;
import com.quarilio.love.ring.RingTab;
import com.quarilio.love.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements OnClickListener {
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so the menu fills the whole screen.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.main);
		// Runs on every creation, before any button can open another screen.
		AppPreference.init(getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);

		// The activity itself is the one listener for all four buttons; onClick tells them apart
		// by view id.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_ring:
			Intent intent = new Intent(this, RingTab.class);
			startActivity(intent);
			// overridePendingTransition is called right after startActivity so that this launch
			// uses these animations instead of the default ones.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;

		case R.id.btn_wall:
			Intent intent2 = new Intent(this, WallTab.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;

		case R.id.btn_more:
			String myName = "samplepublisher";
			// Implicit VIEW intent: whatever app handles this web address shows the store's search
			// results for the publisher name.
			Intent Intent2 = new Intent(Intent.ACTION_VIEW);
			Intent2.setData(Uri.parse("http://market.android.com/search?q=pub:"
					+ myName));
			startActivity(Intent2);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_great:
			Intent moreRingIntent = new Intent(this, MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back, so the default finish never runs here; the dialog decides
		// how the app ends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								finish();
								// finish alone would only close this screen; System.exit then ends
								// the whole process.
								System.exit(0);
							}
						})
				.setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								// Builds a market: link to this app's own store page from its
								// package name.
								Intent intent = new Intent("android.intent.action.VIEW",Uri.parse("market://details?id="+ getPackageName()));
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									// No app handles store links; exit anyway.
								}
								// Exits whether or not a store app opened, so choosing rate also
								// closes the app.
								System.exit(0);
							}
						}).show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1006 must match the case in onOptionsItemSelected, or the settings entry does
        // nothing.
        menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
        return super.onCreateOptionsMenu(menu);
      }
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
         case 1006:
        	 Intent intent = new Intent(this, SettingActivity.class);
        	 startActivity(intent);
        	 break;
        }
      // Super is called after the switch, so its result is returned even when settings was opened.
      return super.onOptionsItemSelected(menuItem);
   }

}
