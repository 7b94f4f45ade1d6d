/*
 * Shows one fixed web page in a WebView with JavaScript on, clearing the cache each time the
 * activity is created. The back key walks the page's own history before it leaves the activity.
 * The options menu comes from apk_menu with its home item hidden, and refresh reloads whatever
 * page is showing.
 */
package com.quarilio.touchHeart.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quarilio.touchHeart.R;

/**
 * Shows a recommendation web page
 */
public class MoreRing extends Activity {

	private String strURL = "";

	private WebView wv_Page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_more);

		strURL = "http://www.recommend-site.example/FinalVersion/recommend/index.html";

		System.out.println("FileWebView strURL = " + strURL);

		// An "http:" anywhere in the string, in any case, counts as a match. Only a value that has
		// none gets the scheme prepended, so the fixed address above passes through unchanged.
		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}

		wv_Page = (WebView) findViewById(R.id.wv_page);

		WebSettings settings = wv_Page.getSettings();
		settings.setJavaScriptEnabled(true);

		// Passing true also removes the cached files on disk, so every creation fetches the page
		// again rather than showing a stored copy.
		wv_Page.clearCache(true);

		wv_Page.setBackgroundColor(Color.BLACK);

		System.out.println("strURL = " + strURL);
		
		
		wv_Page.loadUrl(strURL);
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the page has history, back steps through it instead of
		// closing the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
			this.wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The home item inflated from apk_menu is hidden each time the menu is prepared for
		// display.
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection returns true, meaning handled. Only refresh acts, and it reloads the
		// page currently shown, which may be one the user navigated to rather than the start page.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			this.wv_Page.reload();
		}
		return true;
	}
}
