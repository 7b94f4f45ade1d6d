/*
 * Full-screen launcher menu whose four image buttons open the ringtone tabs, the wallpaper tabs, a
 * store search for a publisher, and a web page of recommendations, each with a slide transition.
 * onCreate sets the layout, initialises AppPreference and routes all four buttons to one onClick
 * switch on the view id. Back is caught to show a dialog that either exits the process or opens
 * this app's store page and then exits. The options menu adds a single settings entry.
 */
package com.quarilio.background2;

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

import com.quarilio.background2.ring.MoreRing;
import com.quarilio.background2.ring.RingTab;
import com.quarilio.background2.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener {
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView, so the layout is first drawn without
		// the status bar.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// AppPreference is initialised here, before any listener is attached, so it is ready
		// before the user can open any other screen from this menu.
		AppPreference.init(this.getApplication(), "quarilio.db");

		btnRing = (ImageButton) findViewById(R.id.btn_ring);
		btnWall = (ImageButton) findViewById(R.id.btn_wall);
		btnMore = (ImageButton) findViewById(R.id.btn_more);
		btnGreat= (ImageButton) findViewById(R.id.btn_great);
		
		btnRing.setOnClickListener(this);
		btnWall.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnGreat.setOnClickListener(this);
		

	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart only by view id, so a new button needs both a setOnClickListener
		// call above and a case here; ids without a case do nothing.
		switch (v.getId()) {
		case R.id.btn_ring:
			Intent intent = new Intent(StartActivity.this, RingTab.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			break;
		case R.id.btn_wall:
			Intent intent2 = new Intent(StartActivity.this, WallTab.class);
			startActivity(intent2);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			break;
		case R.id.btn_more:
			String myName="sampledev";
			// ACTION_VIEW with an http URL lets the system pick a handler; if none exists,
			// startActivity throws ActivityNotFoundException, which this case does not catch.
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setData(Uri
					.parse("http://market.android.com/search?q=pub:" + myName));
			startActivity(installIntent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
			
			break;
		case R.id.btn_great:
            Intent moreRingIntent=new Intent(StartActivity.this,MoreRing.class);
			
			startActivity(moreRingIntent);
			overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
			
	        break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back never reaches the default handling here, so the activity is not finished directly;
		 // the user must choose an option in the dialog.
		 if (keyCode==KeyEvent.KEYCODE_BACK) {
			quitSystem();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		new AlertDialog.Builder(StartActivity.this)
				.setTitle(R.string.title_notice).setMessage(getResources().getString(R.string.quit_rate))
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.btn_quit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								StartActivity.this.finish();
								// Exiting the process after finish also ends any other activities
								// still on the stack.
								System.exit(0);
							}

						}).setNegativeButton(R.string.btn_rate,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// The store URI is built from the runtime package name, so it
								// follows the installed package without an edited string.
								Intent intent = new Intent("android.intent.action.VIEW", Uri
										.parse("market://details?id="
												+ StartActivity.this.getPackageName()));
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

		// Item id 1006 must match the case in onOptionsItemSelected, since that is the only link
		// between the entry and its handler.
		MenuItem item1 = menu.add(0, 1006, 0,
				R.string.title_setting);
		item1.setIcon(R.drawable.ic_menu_set);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1006:
			Intent intent=new Intent(StartActivity.this,SettingActivity.class);	
			startActivity(intent);
			
			break;
		}
		// The super result is returned even after the settings screen is started, so the item is
		// not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}
	

}
