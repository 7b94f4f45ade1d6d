/*
 * Shows a fixed recommendation web page in a WebView, with JavaScript on and the cache cleared
 * each time the screen is created. The back key first steps back through the page history and
 * leaves the screen only when there is none. The menu is inflated from a resource, with its home
 * item hidden and a refresh item that reloads the page.
 */
package com.quarilio.Iphone.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.Iphone.R;

public class MoreRing extends Activity 
{
	private WebView wv_Page;
	private String strURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_more);

		strURL = "http://www.apps.example/recommend/index.html";
		System.out.println("FileWebView strURL = " + strURL);

		if (strURL.toLowerCase().indexOf("http:") < 0) {
			strURL = "http://" + strURL;
		}

		wv_Page = (WebView) this.findViewById(R.id.wv_page);
		wv_Page.getSettings().setJavaScriptEnabled(true);
		// Passing true also removes cached files on disk, so the page is fetched again.
		wv_Page.clearCache(true);
		wv_Page.setBackgroundColor(Color.BLACK);
		System.out.println("strURL = " + strURL);
		wv_Page.loadUrl(strURL);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack())
		{  
            //返回键退回   
            wv_Page.goBack();  
            return true;  
        }else{  
            return super.onKeyDown(keyCode, event);  
        }  
	}
	
	@Override  
    public boolean onPrepareOptionsMenu(Menu menu) {  
          
        // This runs each time the menu is shown, after onCreateOptionsMenu inflated apk_menu,
        // which must contain the home item.
        menu.findItem(R.id.home).setVisible(false);  
          
        return super.onPrepareOptionsMenu(menu);  
    }  
	
	@Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
          
        getMenuInflater().inflate(R.menu.apk_menu, menu);  
          

        return super.onCreateOptionsMenu(menu);  
    } 
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
		super.onOptionsItemSelected(item);  
		switch (item.getItemId()) {
		case R.id.refresh:  
			wv_Page.reload();		
			break;
		}  
		// True is returned for every item, marking each selection as handled after the superclass
		// has seen it.
		return true;
	} 
}
