/*
 * Shows a fixed recommendation page in a WebView with JavaScript enabled and the cache cleared on
 * each creation. Back first walks the page's own history and leaves the activity only when there
 * is none. The options menu, inflated from a shared resource, has its home item hidden and reloads
 * the page on refresh.
 */
package com.quarilio.Tattoo.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.Tattoo.R;

public class MoreRing extends Activity{
	private WebView wv_Page;
	private String strURL="";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
		strURL = "http://www.ringapps.example/FinalVersion/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		// Adds a scheme only when "http:" occurs nowhere in the string, so a bare host gets the
		// prefix while the current value is left as it is.
		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}
		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also deletes cached files on disk, so each open fetches the page again.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking canGoBack means Back at the first page falls through to the default, which
		// closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu; findItem expects the shared menu to contain the
		// home item.
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored and true is returned, so every item counts as handled
		// here.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.refresh:
				wv_Page.reload();
				break;
		}
		return true;
	}

}
