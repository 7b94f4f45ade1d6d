/*
 * Shows a recommendation web page in a WebView with JavaScript turned on and the cache cleared
 * each time the screen is created. The back key steps through the page history, and a menu entry
 * reloads the page.
 */
package com.quarilio.sunriseSunset.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.sunriseSunset.R;

public class MoreRing extends Activity{
	private WebView wv_Page;
	private String strURL = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
		strURL = "http://www.apps.example/FinalVersion/recommend/index.html";

		System.out.println("FileWebView strURL = " + strURL);
		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}
		this.wv_Page = ((WebView) findViewById(R.id.wv_page));
		this.wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also removes cached files on disk, so the page is fetched fresh.
		this.wv_Page.clearCache(true);
		this.wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		this.wv_Page.loadUrl(strURL);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed only while there is history to go back to. On the first page it
			// falls through, and the activity closes as usual.
			if (this.wv_Page.canGoBack()) {
				this.wv_Page.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, after apk_menu has been inflated, and hides its home
		// item.
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			this.wv_Page.reload();
		}
		// Returns true for every item, handled or not.
		return true;
	}
}
