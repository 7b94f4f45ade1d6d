/*
 * Shows a fixed recommendation page in a WebView with JavaScript on and its cache cleared. Back
 * steps through the page history, and the menu's refresh item reloads the page.
 */
package com.quarilio.popularWP.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.popularWP.R;

public class MoreRing extends Activity {
	private WebView wv_Page; // 定义WebView
	// 要显示的页面地址
	private String strURL = "";


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.ring_more);

		strURL = "http://www.recommend-site.example/FinalVersion/recommend/index.html";

		System.out.println("FileWebView strURL = " + strURL);

		// The check is case-insensitive and adds a scheme only when "http:" is absent; the fixed
		// address here passes unchanged.
		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}

		wv_Page = (WebView) findViewById(R.id.wv_page); // 为wv_Page实例化
		wv_Page.getSettings().setJavaScriptEnabled(true); // 允许执行javascript脚本
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK); 
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL); // 加载指定页面

	}

	// 覆写onKeyDown()方法
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no history left, the default handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
			// 如果按下回退键且webView.canGoBack()的值为true，则执行WebView的回退方法
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem ret = menu.findItem(R.id.home);
		ret.setVisible(false);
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
			wv_Page.reload();
			break;
		
		}

		// Returns true for every item, so all selections count as handled.
		return true;
	}

	

}
