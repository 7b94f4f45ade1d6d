/*
 * Shows a fixed catalog web page in a WebView with JavaScript enabled and the cache cleared on
 * each creation. Back first walks the WebView's own history before leaving the screen. The options
 * menu comes from apk_menu with its home item hidden, and refresh reloads the current page.
 */
package com.quarilio.love.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.love.R;

public class MoreRing extends Activity  {
	private WebView wv_Page;
	private String strURL = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ring_more);
		strURL = "http://www.apps.example/catalog/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		// Lowercases first, so "HTTP:" also counts; the scheme is added only when "http:" is
		// absent.
		if (strURL.toLowerCase().indexOf("http:") < 0){
			strURL = "http://" + strURL;
		}
		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also deletes cached files on disk, so the page is fetched fresh.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);
  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Falls through to the default handling, which closes the activity, once there is no page
		// left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown, so the home entry never appears here.
		menu.findItem(R.id.home).setVisible(false);	
		return super.onPrepareOptionsMenu(menu);
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    super.onOptionsItemSelected(item);
	    switch (item.getItemId())
	    {
	        case R.id.refresh: 	  
	        	wv_Page.reload();
	      	    break;
	        default: break;
	    }
	    // Returns true for every item, matched or not.
	    return true;
	}
}
