/*
 * Shows one fixed web page in a WebView with JavaScript enabled, clearing the cache each time the
 * screen is created. The back key walks the WebView's history before leaving the screen. An
 * inflated options menu offers a refresh that reloads the current page, and its home item is
 * hidden.
 */
package com.quarilio.baby.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.baby.R;

public class MoreRing extends Activity {
	private WebView wv_Page;
	private String strURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);

		 strURL="http://www.sample-host.example/FinalVersion/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		// Prefix a scheme when the address has none
		if (strURL.toLowerCase().indexOf("http:") < 0)
			strURL = "http://" + strURL;
		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also removes cached disk files, so each creation of this screen fetches the
		// page again rather than showing a stored copy.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous page only while the WebView has history; on the first page it
		// falls through to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.home).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is ignored, and true is returned for every item, marking each one as
		// handled here.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.refresh:
			wv_Page.reload();
			break;
		}
		return true;
	}

}
