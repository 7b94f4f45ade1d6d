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

	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.ring_more);

		strURL = "http://www.recommend-host.example/FinalVersion/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		if (this.strURL.toLowerCase().indexOf("http:") < 0) {
			this.strURL = ("http://" + this.strURL);
		}

		this.wv_Page = ((WebView) findViewById(R.id.wv_page));
		this.wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also drops disk-cached files, so every open reloads the page from the
		// network.
		this.wv_Page.clearCache(true);
		this.wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + this.strURL);
		this.wv_Page.loadUrl(this.strURL);
	}

	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		// Key code 4 is Back; it walks WebView history first and leaves the screen only when there
		// is none.
		if ((paramInt == 4) && (this.wv_Page.canGoBack())) {
			this.wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(paramInt, paramKeyEvent);
	}

	public boolean onPrepareOptionsMenu(Menu paramMenu) {
		// apk_menu must contain an item with id home, or findItem returns null here.
		paramMenu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(paramMenu);
	}

	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.apk_menu, paramMenu);

		return super.onCreateOptionsMenu(paramMenu);
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		switch (paramMenuItem.getItemId()) {
		case R.id.refresh:
			this.wv_Page.reload();
		}
		// Returning true marks every item as handled, whether or not it is refresh.
		return true;
	}
}
