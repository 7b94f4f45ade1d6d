/*
 * Shows a fixed recommendation web page in a WebView with JavaScript on and its cache cleared each
 * time the screen is created. Back steps through page history before leaving, and the menu offers
 * a reload with home hidden.
 */
package com.quarilio.hotSexy.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.hotSexy.R;

public class MoreRing extends Activity {
	private String strURL = "";
	private WebView wv_Page;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);

		strURL = "http://www.recommend-host.example/FinalVersion/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		if (this.strURL.toLowerCase().indexOf("http:") < 0) {
			this.strURL = ("http://" + this.strURL);
		}

		this.wv_Page = ((WebView) findViewById(R.id.wv_page));
		this.wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also clears disk cache files, so each open fetches the page again.
		this.wv_Page.clearCache(true);
		this.wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + this.strURL);
		this.wv_Page.loadUrl(this.strURL);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first and leaves the screen only when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
			this.wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, keeping the home item from apk_menu hidden.
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			this.wv_Page.reload();
		}
		// Reports every item as handled, though only refresh does anything.
		return true;
	}
}
