package com.quarilio.iphoneTandroid.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.iphoneTandroid.R;

/**
 * Shows a fixed remote page in a WebView and lets Back step through its history before leaving the
 * activity.
 */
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
        // Clearing the cache here means each visit fetches the page again.
        wv_Page.clearCache(true);
        
        wv_Page.setBackgroundColor(0xFF000000);
        
        System.out.println("strURL = " + this.strURL);
        wv_Page.loadUrl(this.strURL);
     }

	/**
	 * Back goes to the previous page while there is history; only at the first page does it close
	 * the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.wv_Page.canGoBack())) {
			wv_Page.goBack();
			return true;
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onPrepareOptionsMenu(Menu paramMenu){
		// apk_menu must contain an item with id home, or findItem returns null and this line
		// throws.
		paramMenu.findItem(R.id.home).setVisible(false);
		return super.onPrepareOptionsMenu(paramMenu);
	}
	
	public boolean onCreateOptionsMenu(Menu paramMenu){
		getMenuInflater().inflate(R.menu.apk_menu, paramMenu);
		return super.onCreateOptionsMenu(paramMenu);
	}
	
	public boolean onOptionsItemSelected(MenuItem paramMenuItem){
		super.onOptionsItemSelected(paramMenuItem);
		switch(paramMenuItem.getItemId()){
			case R.id.refresh:
					this.wv_Page.reload();
					break;
		}
		
		return true;
	}
}
