/*
 * Shows a fixed remote page in a WebView with JavaScript enabled and the cache cleared on every
 * creation. Back walks the page history first and leaves the activity only when there is nothing
 * left to go back to. The options menu comes from a menu resource, its home item is hidden each
 * time it is prepared, and a refresh item reloads the current page.
 */
package com.quarilio.SMS.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quarilio.SMS.R;

public class MoreRing extends Activity{
	private WebView wv_Page;
	private String strURL="";
	
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_more);
        
        strURL="http://www.apps.example/FinalVersion/recommend/index.html";
        System.out.println("FileWebView strURL = "+strURL);
        // indexOf matches "http:" anywhere in the lowercased address, not only at its start.
        if (strURL.toLowerCase().indexOf("http:") < 0)
        {
            strURL = "http://" + strURL;
        }
        wv_Page = (WebView) findViewById(R.id.wv_page);
        WebSettings settings = wv_Page.getSettings();
        settings.setJavaScriptEnabled(true);
        // Passing true also deletes cached disk files, so each launch fetches the page again.
        wv_Page.clearCache(true);
        wv_Page.setBackgroundColor(-16777216);
        System.out.println("strURL = "+strURL);
        wv_Page.loadUrl(strURL);
        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no earlier page, Back falls through to default handling, which finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv_Page.canGoBack()) {
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The inflated menu must contain an item with this id; findItem returns null otherwise.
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
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
		case R.id.refresh:	
			wv_Page.reload();
		break;
		}
		// Returns true for every item, so even ids other than refresh are reported as handled.
		return true;
	}
}
