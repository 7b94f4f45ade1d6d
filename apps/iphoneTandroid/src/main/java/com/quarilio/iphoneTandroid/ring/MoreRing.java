/*
 * Loads one fixed web page into a full-page WebView with JavaScript enabled and the cache cleared
 * on each creation. The back key steps through the page's history before it closes the screen. The
 * options menu comes from apk_menu, with the home item hidden and refresh reloading the page.
 */
package com.quarilio.iphoneTandroid.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.iphoneTandroid.R;

public class MoreRing extends Activity {
	private WebView wv_Page;
	private String strURL="";
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_more);
        
        strURL = "http://www.wallpapers.example/FinalVersion/recommend/index.html";
        System.out.println("FileWebView strURL = " + this.strURL);
         
        if (this.strURL.toLowerCase().indexOf("http:") < 0)
        	this.strURL = ("http://" + this.strURL);
        
        wv_Page = ((WebView)findViewById(R.id.wv_page));
        wv_Page.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears disk files, so the page is fetched fresh.
        wv_Page.clearCache(true);
        
        // ARGB: alpha FF makes the black fully opaque.
        wv_Page.setBackgroundColor(0xFF000000);
        
        System.out.println("strURL = " + this.strURL);
        wv_Page.loadUrl(this.strURL);
     }

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// With no page history, back falls through and closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
			wv_Page.goBack();
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			case R.id.refresh:
					this.wv_Page.reload();
					break;
		}
		
		// True marks every item as handled, including ids with no case.
		return true;
	}
}
