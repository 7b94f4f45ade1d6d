/*
 * Shows a fixed recommendation page inside a JavaScript-enabled WebView on a black background,
 * clearing the cache before loading. The back key walks the page's history before closing the
 * screen. The options menu, inflated from apk_menu, offers a reload and hides its home item.
 */
package com.quarilio.space.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.space.R;

public class MoreRing extends Activity 
{
	private WebView wv_Page;
	private String strURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_more);         
        strURL = "http://www.recommend-site.example/FinalVersion/recommend/index.html";
        System.out.println("FileWebView strURL = " + strURL);
        if (strURL.toLowerCase().indexOf("http:") < 0)
        {
        	strURL="http://" + strURL;                
        }               
        wv_Page=(WebView) findViewById(R.id.wv_page);      
        wv_Page.getSettings().setJavaScriptEnabled(true);//支持javascript脚本        
        // Passing true also removes disk-cached files, not just the in-memory cache.
        wv_Page.clearCache(true);
        wv_Page.setBackgroundColor(Color.BLACK);
        System.out.println("strURL = " + strURL);
        wv_Page.loadUrl(strURL);
    }	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// When the WebView has no history left, the key falls through to default handling, which
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv_Page.canGoBack()) 
		{
			wv_Page.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{                   
		// The home item comes from the apk_menu resource inflated below and is hidden each time
		// the menu is prepared.
		menu.findItem(R.id.home).setVisible(false);        
		return super.onPrepareOptionsMenu(menu);          
	}        
	
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) 
	{        
		MenuInflater inflater = getMenuInflater();        
		inflater.inflate(R.menu.apk_menu,menu);                  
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
		}        
		// Returns true for every item, so all selections count as handled even when no case
		// matches.
		return true;
	}     
}
