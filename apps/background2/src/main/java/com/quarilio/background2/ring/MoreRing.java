/*
 * Shows a fixed recommendation web page in a WebView with JavaScript on and the cache cleared
 * before each load. Back walks the page's history before leaving the activity, and the inflated
 * menu hides its home item and offers a reload.
 */
package com.quarilio.background2.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quarilio.background2.R;

public class MoreRing extends Activity {
	// 初试化用的数据
	private String strURL = "";

	private WebView wv_Page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
			strURL = "http://www.samplewalls.example/FinalVersion/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}

		wv_Page = (WebView) findViewById(R.id.wv_page);
		WebSettings wvSettings = wv_Page.getSettings();
		wvSettings.setJavaScriptEnabled(true);// 支持进行javascript脚本

		// Clearing the cache each time the activity is created makes the page load fresh rather
		// than from stored copies.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);// 加载一般的网页

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when the WebView has no earlier page does Back fall through to super, which closes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
			wv_Page.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The home item comes from apk_menu and is hidden each time the menu is prepared.
		MenuItem homeItem = menu.findItem(R.id.home);
		homeItem.setVisible(false);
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
		// True is returned for every item, so selections are always reported as consumed here.
		return true;
	}

}
