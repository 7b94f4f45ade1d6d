/*
 * Shows a fullscreen home screen whose four image buttons share one click handler, which tells
 * them apart by view id and opens a ringtone screen, a wallpaper screen, a store publisher search
 * or a web recommendation page, each with its own slide animation. The Back key is taken over to
 * show a dialog whose two buttons both end the process, one of them after trying to open this
 * app's store listing. An options menu item opens the settings screen.
 */
package com.quarilio.terrorist;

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

import com.quarilio.terrorist.ring.MoreRing;
import com.quarilio.terrorist.ring.RingTab;
import com.quarilio.terrorist.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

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
		// Hides the status bar for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// Runs on every onCreate, including when the activity is recreated, before any button can
		// open another screen.
		AppPreference.init(this.getApplication(),
				"quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat = (ImageButton) findViewById(R.id.btn_great);

		// All four buttons use this activity as their listener, so onClick must have a case for
		// each id.
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(StartActivity.this, RingTab.class);
			startActivity(intent);			
			// Called right after startActivity so this pair of animations applies to that
			// transition.
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);			
			break;
		case R.id.btn_wall:			
			Intent intent2 = new Intent(StartActivity.this, WallTab.class);
			startActivity(intent2);	
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);					
			break;
		case R.id.btn_more:

			String myName="samplepublisher";

			Intent i=new Intent("android.intent.action.VIEW");
			// The publisher name is appended to the query, giving for example
			// search?q=pub:samplepublisher.
			i.setData(Uri.parse("http://market.android.com/search?q=pub:"+myName));
			startActivity(i);	
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);				
			break;
		case R.id.btn_great:							
			Intent moreRingIntent = new Intent(this,  MoreRing.class);
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;

		default:
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		// Back never reaches super here, so the system does not finish the activity; leaving goes
		// through the dialog instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			quitSystem();
			handled = true;			
		} else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	public void quitSystem()
	{
		// Both buttons end the process. Closing the dialog without pressing a button keeps the app
		// running.
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(getResources().getString(R.string.quit_rate)).setIcon(R.drawable.icon)
		.setPositiveButton(R.string.btn_quit, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				StartActivity.this.finish();
				System.exit(0);
			}
		})
		.setNegativeButton(R.string.btn_rate, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + StartActivity.this.getPackageName()));
				try {
					StartActivity.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app handles store links; exit anyway.
				}
				// Reached whether or not the store link opened, because the exception is caught
				// above.
				System.exit(0);
			}
		})
		.show();
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item id 1006 must match the case in onOptionsItemSelected.
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
		case 1006:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		default:
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}
}
