package com.quarilio.gun.ring;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.gun.R;

/**
 * Shows a fixed web page in a WebView with JavaScript on and the cache cleared at creation. The
 * options menu is inflated from apk_menu with its home item hidden, and refresh reloads the page.
 * Back walks the page history before leaving the activity.
 */
public class MoreRing extends Activity {
 
  private WebView wv_Page;
  private String strURL = "";
  @Override
public boolean onPrepareOptionsMenu(Menu menu) {
	  // The home item is hidden on every preparation, so apk_menu must contain R.id.home or
	  // findItem returns null.
	  menu.findItem(R.id.home).setVisible(false);
	return super.onPrepareOptionsMenu(menu);
}
  public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, so any selection is reported as handled; only refresh acts.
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
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ring_more);
    strURL = "http://apps.example/recommend/index.html"; 
    System.out.println("FileWebView strURL = "+strURL);
    if(strURL.toLowerCase().indexOf("http:")<0)
    	strURL = "http://"+strURL;
    wv_Page = (WebView) findViewById(R.id.wv_page);
    wv_Page.getSettings().setJavaScriptEnabled(true);
    wv_Page.clearCache(true);
    wv_Page.setBackgroundColor(0xff000000); 
    System.out.println("strURL = "+strURL);
	wv_Page.loadUrl(strURL);   
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps back through page history; only when no earlier page remains does the
	    // default handling close the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack())
	    {
	    	wv_Page.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}


}
