/*
 * Shows a recommendations web page inside a WebView with JavaScript enabled, clearing the cache
 * first so each creation fetches the page again. The back key walks the WebView's own history
 * before it leaves the activity. The options menu is inflated from a menu resource, and its home
 * item is hidden each time the menu is prepared. Refresh reloads the current page.
 */
package com.quarilio.hypnotize.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quarilio.hypnotize.R;

public class MoreRing extends Activity {
	private String strURL="";
	private WebView wv_Page;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
		
		strURL = "http://apps.example/recommend/index.html";
		System.out.println("FileWebView strURL = "+strURL);
		if(strURL.toLowerCase().indexOf("http:")<0){
			strURL = "http://"+strURL;
		}
		wv_Page = (WebView) findViewById(R.id.wv_page);
		WebSettings webSettings = wv_Page.getSettings();
		webSettings.setJavaScriptEnabled(true);
        // Passing true clears the disk cache files too, not only the in-memory cache.
        wv_Page.clearCache(true);
        wv_Page.setBackgroundColor(Color.BLACK);
        
        System.out.println("strURL = "+strURL);
        wv_Page.loadUrl(strURL);
	}

	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // When there is no earlier page, back falls through to the default handling, which
	        // closes the activity.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
	            wv_Page.goBack();   // goBack()表示返回WebView的上一页面
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	 
	 @Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// This runs after onCreateOptionsMenu has inflated apk_menu and again before each
			// showing, so the home item stays hidden every time.
			menu.findItem(R.id.home).setVisible(false);
			return super.onPrepareOptionsMenu(menu);
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.apk_menu, menu);
			
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The superclass result is ignored, and returning true marks every item, including
			// unhandled ones, as consumed.
			super.onOptionsItemSelected(item);
			switch (item.getItemId()) {
			
				case R.id.refresh:
					wv_Page.reload();
					break;
			default:
				break;
			}
			return true;
		}
}
