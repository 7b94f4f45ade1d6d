/*
 * Full-page web view that shows a fixed recommendation page, with JavaScript on and the cache
 * cleared each time the screen is created. Back steps through the page's history while there is
 * any, and the inflated menu hides its home item and offers a reload.
 */
package com.quarilio.background1.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.background1.R;

/**
 * 该类主要用来 navi to a web page, 查看更多铃声，壁纸资源. UI:ring_more
 * 
 */
public class MoreRing extends Activity {

	private String strURL = "";
	private WebView wv_Page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
		strURL = "http://www.apps-site.example/FinalVersion/recommend/index.html";

		System.out.println("FileWebView strURL = " + strURL);

		// Adds a scheme only when "http:" appears nowhere in the URL; the fixed URL has it at
		// index 0, so it is loaded unchanged.
		if (strURL.toLowerCase().indexOf("http:") < 0)
			strURL = "http://" + strURL;

		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Clearing the cache before loadUrl means earlier stored copies of the page are not
		// reused.
		wv_Page.clearCache(true);  
		wv_Page.setBackgroundColor(Color.BLACK);

		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);

	}

	/** 物理Back键执行页面后退操作 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Once the history is empty, Back goes to the default handling, which closes this screen.
		if ((keyCode == event.KEYCODE_BACK) && (wv_Page.canGoBack())) {
			// Goto the previous page in History
			wv_Page.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 隐藏 home 菜单项 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	/** 加載菜單項布局XML，並顯示菜單內容 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/** 菜单选项监听 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones the switch does not handle.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			wv_Page.reload();
			break;
		}
		return true;
	}
}
