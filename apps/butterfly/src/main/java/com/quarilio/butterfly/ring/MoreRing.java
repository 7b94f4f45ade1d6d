/*
 * Shows one fixed recommendation web page in a WebView that has JavaScript on. The cache is
 * cleared before each load. Back steps through the page's own history before it leaves the screen.
 * The menu comes from a resource, with its home entry hidden and refresh reloading the page.
 */
package com.quarilio.butterfly.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.butterfly.R;

public class MoreRing extends Activity {

	private String strURL = "";
	private WebView wv_Page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);

		strURL = "http://www.recommend.example/app/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);

		// Adds a scheme only when "http:" appears nowhere in the URL, ignoring case; the fixed URL
		// above already has one, so it passes unchanged.
		if (strURL.toLowerCase().indexOf("http:") < 0)
			strURL = "http://" + strURL;

		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also deletes cached files on disk, so each opening fetches the page afresh.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when the WebView has history does back step within the page; otherwise default
		// handling closes this screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (wv_Page.canGoBack())) {
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the home entry stays hidden even though the
		// inflated menu contains it.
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
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			wv_Page.reload();
			break;
		}

		// Returning true marks every selected item as handled, including ids that no case matches.
		return true;
	}

}
