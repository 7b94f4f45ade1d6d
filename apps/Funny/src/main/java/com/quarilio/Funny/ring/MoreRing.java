/*
 * Shows a single recommendation web page in a WebView, with JavaScript on and the cache cleared on
 * each creation. Back steps through the page's history before leaving. The menu is inflated from
 * apk_menu, with its home item hidden and refresh reloading the page.
 */
package com.quarilio.Funny.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.Funny.R;

public class MoreRing extends Activity 
{

	private String strURL="";
	private WebView wv_Page;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
				
		strURL = "http://www.apps-host.example/recommend/index.html";		
		System.out.println("FileWebView strURL = "+strURL);
		
		if (strURL.toLowerCase().indexOf("http:") < 0)
		{
			strURL = "http://" + strURL;
		}
		
		//加载WebView并装载网页
		wv_Page = (WebView) findViewById(R.id.wv_page); 
		wv_Page.getSettings().setJavaScriptEnabled(true); 
		// Passing true also deletes files cached on disk, so each creation fetches the page again.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = "+strURL);
		wv_Page.loadUrl(strURL);
	}
	
	/* 响应BACK键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;

		// When the WebView has no history, Back falls through to the default handling and closes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv_Page.canGoBack()) 
		{
			wv_Page.goBack();
			handled = true;
		} 
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	 public boolean onPrepareOptionsMenu(Menu menu)
	 {
	    // This runs before every showing of the menu, after onCreateOptionsMenu has inflated
	    // apk_menu, so the home item is hidden each time.
	    menu.findItem(R.id.home).setVisible(false);//关闭显示
	    return super.onPrepareOptionsMenu(menu);  
	 }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	 }
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) 
		{
			case R.id.refresh:
				wv_Page.reload();
				break;
		}
		// True is returned for every item, so any selection is reported as handled, even one other
		// than refresh.
		return true;
	}
}
