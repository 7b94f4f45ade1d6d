/*
 * Shows a fixed recommendation page in a WebView with JavaScript on and the cache cleared, so the
 * page is fetched again on each open. Back steps through the page history before it leaves the
 * screen. The inflated menu hides its home item and uses refresh to reload the page.
 */
package com.quarilio.sexy.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.sexy.R;

public class MoreRing extends Activity 
{
	private String strURL = "";
	private WebView wv_Page;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);
		
        strURL = "http://www.recommend.example/index.html";
        System.out.println("FileWebView strURL = " + strURL);
        if (strURL.toLowerCase().indexOf("http:") < 0) {
          strURL = "http://"+strURL;
        }
        
        wv_Page = ((WebView)findViewById(R.id.wv_page));
        wv_Page.getSettings().setJavaScriptEnabled(true);
        // Passing true also deletes the cached files on disk, not only those in memory.
        wv_Page.clearCache(true);
        wv_Page.setBackgroundColor(Color.BLACK);
        System.out.println("strURL = " + strURL);
        wv_Page.loadUrl(strURL);  
        
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean bReturn;
	    // The Back key steps back through the page history first and only closes
	    // the screen when there is no earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
	    	this.wv_Page.goBack();
	    	bReturn = true;
	    	return bReturn;
	    }
	    bReturn = super.onKeyDown(keyCode, event);
	    return bReturn;
	}


	public boolean onPrepareOptionsMenu(Menu menu) {
		// The home item comes from apk_menu, which onCreateOptionsMenu inflates, and it is hidden
		// again each time the menu is prepared.
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

    // 選單系統
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass's answer is ignored. This always returns true, so every selection counts
		// as handled, and only refresh has an effect.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.refresh:
				this.wv_Page.reload();
				break;
		}
		return true;
	}


}
