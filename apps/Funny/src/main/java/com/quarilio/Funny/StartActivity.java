/*
 * Home screen that sets up the shared preference store and sends the user to other screens. Four
 * image buttons lead to the ring and wallpaper tabs, a market search for the publisher, and an
 * in-app recommendation page, each with its own slide animation. Back is intercepted to show a
 * quit-or-rate dialog, and both dialog buttons end the process. The options menu creates one item
 * with the literal id 1006, and the selection handler matches that same id to open settings.
 */
package com.quarilio.Funny;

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

import com.quarilio.Funny.ring.MoreRing;
import com.quarilio.Funny.ring.RingTab;
import com.quarilio.Funny.wallpaper.WallTab;
import com.quarilio.utils.AppPreference;

public class StartActivity extends Activity implements View.OnClickListener 
{
	private ImageButton btnRing;
	private ImageButton btnWall;
	private ImageButton btnMore;
	private ImageButton btnGreat;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	//全屏显示
        super.onCreate(savedInstanceState);
        // The mask and the value are both FLAG_FULLSCREEN, so only that bit is switched on and the
        // window's other flags keep their values.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        
        // The store is initialised on every creation of this activity, before any button can start
        // another screen, so it is ready before any screen launched from here runs.
        AppPreference.init(getApplication(), "quarilio.db");
        
        //实例化按钮
        btnRing = (ImageButton) findViewById(R.id.btn_ring);
    	btnWall = (ImageButton) findViewById(R.id.btn_wall);
    	btnMore = (ImageButton) findViewById(R.id.btn_more);
    	btnGreat = (ImageButton) findViewById(R.id.btn_great);
    	
    	//实现监听函数
    	btnRing.setOnClickListener(this);
    	btnWall.setOnClickListener(this);
    	btnMore.setOnClickListener(this);
    	btnGreat.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) 
	{
		Intent intent=null;
		// Dispatch is by view id, and an id matching no case does nothing. In each case
		// overridePendingTransition comes straight after startActivity, because it only affects
		// the transition that was just started.
		switch(v.getId())
		{
			case R.id.btn_ring:
				intent=new Intent(StartActivity.this,RingTab.class);
	        	startActivity(intent);
	        	overridePendingTransition(R.anim.anim_in, R.anim.to_right_out);
				break;
			case R.id.btn_wall:
				intent=new Intent(StartActivity.this,WallTab.class);
	        	startActivity(intent);
	        	overridePendingTransition(R.anim.from_right_in, R.anim.to_right_out);
				break;
			case R.id.btn_more:
				//界面跳转到Google play
				String myName = "sampledev";//作者名显示在Google play上
				Intent searchIntent = new Intent(Intent.ACTION_VIEW);
				// The publisher name is appended to a web search query, and the system picks
				// whichever app handles ACTION_VIEW for that address.
				searchIntent.setData(Uri.parse("http://market.android.com/search?q=pub:" +myName));
				startActivity(searchIntent);
				overridePendingTransition(R.anim.from_right_in,R.anim.to_right_out);
			break;
			case R.id.btn_great:
				//界面跳转到添加制作者自己的应用列表界面
				Intent moreRingIntent = new Intent(StartActivity.this,MoreRing.class);
				startActivity(moreRingIntent);
				overridePendingTransition(R.anim.anim_in,R.anim.to_right_out);
			break;
		}
	}
	/* 响应BACK键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		// Back is consumed and shows the quit dialog instead of closing the activity. Every other
		// key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			quitSystem();
			handled = true;
		} 
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	/** 默认退出系统对话框 */
	public void quitSystem()
	{
		// The builder is cancelable by default, so dismissing the dialog with Back leaves the app
		// running. Only the two buttons end the process.
		new AlertDialog.Builder(StartActivity.this)
		.setTitle(R.string.title_notice)
		.setMessage(getResources().getString(R.string.quit_rate))
		.setIcon(R.drawable.icon)
		.setPositiveButton(R.string.btn_quit,new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				StartActivity.this.finish();
				System.exit(0);
			}
		})
		.setNegativeButton(R.string.btn_rate,new DialogInterface.OnClickListener()
		{
					public void onClick(DialogInterface dialog, int which) 
					{
						// 去评论
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="+ StartActivity.this.getPackageName()));
						try
						{
							startActivity(intent);// 直接进入程序的评论界面
						}
						catch (ActivityNotFoundException e)
						{
						}
						// This runs whether or not the market page opened, because the catch above
						// discards the missing-handler case.
						System.exit(0);
					}
				}).show(); // 显示出系统的退出对话框
	}
	
	//添加设置菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		//设置菜单
		menu.add(0, 1006, 0, R.string.title_setting).setIcon(R.drawable.ic_menu_set);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
		switch (item.getItemId())
		{
			case 1006:
				intent=new Intent(StartActivity.this,SettingActivity.class);
	        	startActivity(intent);
				break;
		}

		// The superclass is still called after settings starts, and its return value is what
		// reports whether the item was handled.
		return super.onOptionsItemSelected(item);
	}
}
