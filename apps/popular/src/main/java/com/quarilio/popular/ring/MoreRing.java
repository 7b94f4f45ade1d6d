/*
 * Displays a fixed recommendations page in a JavaScript-enabled web view, where the back key walks
 * the page history and a menu item reloads the page.
 */
package com.quarilio.popular.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.popular.R;

public class MoreRing extends Activity {
	private String strURL = "";
	private WebView wv_Page;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
		this.strURL = "http://www.publisher.example/recommend/index.html";
		System.out.println("FileWebView strURL = " + this.strURL);
		if (this.strURL.toLowerCase().indexOf("http:") < 0) {
			this.strURL = "http://" + this.strURL;
		}
		this.wv_Page = ((WebView) findViewById(R.id.wv_page));

		this.wv_Page.getSettings().setJavaScriptEnabled(true);
		// Clearing the cache, disk files included, makes each creation fetch the page again;
		// -16777216 is opaque black in ARGB.
		this.wv_Page.clearCache(true);
		this.wv_Page.setBackgroundColor(-16777216);
		System.out.println("strURL = " + this.strURL);
		this.wv_Page.loadUrl(this.strURL);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through page history first, reaching the default handler only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
			this.wv_Page.goBack();
			return true;
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The super result is ignored, and true is returned for every item.
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case R.id.refresh:
			this.wv_Page.reload();
			break;
		default:
			break;
		}
		return true;
	}
}
