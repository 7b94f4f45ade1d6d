/*
 * Shows a fixed recommendation page in a WebView with JavaScript enabled and the cache cleared on
 * each creation. Back steps through the page history before leaving, and the options menu is
 * inflated from a resource, with refresh reloading the page and the home item hidden.
 */
package com.quarilio.animal.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.animal.R;

public class MoreRing extends Activity {

    private WebView wv_Page;
	private String strURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	strURL = "http://apps.example/recommend/index.html";
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_more);
        
        System.out.println("FileWebView strURL = "+strURL);
    	if(strURL.toLowerCase().indexOf("http:")<0)
    		strURL = "http://"+strURL;
    	
    	wv_Page = (WebView) findViewById(R.id.wv_page);
    	wv_Page.getSettings().setJavaScriptEnabled(true);
    	// Passing true also deletes disk cache files, so the page is fetched fresh.
    	wv_Page.clearCache(true);
    	wv_Page.setBackgroundColor(Color.BLACK);
    	
    	System.out.println("strURL = "+strURL);
    	wv_Page.loadUrl(strURL);
    }
    
    /**
	 * @category back
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event){
		// While the WebView has history, back steps back one page; otherwise the default handling
		// closes the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK&&wv_Page.canGoBack()){
			wv_Page.goBack();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Runs every time the menu is shown; it relies on the inflated menu containing a home
		// item.
		menu.findItem(R.id.home).setVisible(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		getMenuInflater().inflate(R.menu.apk_menu, menu); 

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
		// Returns true for every item, so all selections count as handled.
		return true;
	}
	
}
