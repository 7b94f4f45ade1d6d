/*
 * Shows a fixed recommendation page in a WebView with JavaScript enabled, a cleared cache and a
 * black background. Back steps through the page's history before leaving the screen. The inflated
 * menu hides its home item and offers a reload.
 */
package com.quarilio.terrorist.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.terrorist.R;

public class MoreRing extends Activity
{
	// WebView
	private WebView wv_Page;
	private String strURL = "";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Get the view from ring_more.xml
		setContentView(R.layout.ring_more);
		strURL = "http://apps.example/FinalVersion/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);
		// Prefix the scheme when the address has none
		if (strURL.toLowerCase().indexOf("http:") < 0)
		{
			strURL = "http://" + strURL;
		}
		// WebView
		wv_Page = (WebView) findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also clears disk files, so each visit fetches the page again.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(0xff000000);
		// Load webpage
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		// Once the history is empty, Back goes to super and closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack())
		{
			// Go back if this web page has a history
			// otherwise handle back key by system
			wv_Page.goBack();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Hide menu home
		MenuItem homeItem = menu.findItem(R.id.home);
		homeItem.setVisible(false);		
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.refresh:
			wv_Page.reload();
			break;
		default:
		}
		// Returns true for every item, so all selections count as handled.
		return true;
	}
}
