/*
 * Shows a fixed web page in a WebView with JavaScript enabled, the cache cleared and a black
 * background. The back key walks back through the page's own history before leaving the screen.
 * The inflated apk_menu has its home item hidden and offers a reload of the current page.
 */
package com.quarilio.favorite.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.favorite.R;

public class MoreRing extends Activity {

	private WebView wv_Page;
	private String strURL="";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ring_more);
		
		strURL ="http://www.recommend-host.example/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		// The check lowercases the URL and looks for "http:" anywhere in it, not only at the
		// start.
		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}

		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also removes cached files from disk, so the page is fetched again each time
		// this screen opens.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = "+ strURL);
		wv_Page.loadUrl(strURL);
}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Once the history is empty, the key goes to the default handler, which leaves the
		// activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
			this.wv_Page.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem item;
		// This runs before every display of the menu, so the home item stays hidden each time.
		item = menu.findItem(R.id.home);
		item.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by returning true, whatever its id.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			this.wv_Page.reload();
			break;
		}
		return true;
	}

}
