/*
 * Shows one fixed recommendation page in a WebView with JavaScript on and the cache cleared at
 * each creation. The back key steps through the page's own history before leaving the activity.
 * The options menu comes from a menu resource: its home item is hidden and its refresh item
 * reloads the page.
 */
package com.quarilio.racing.ring;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quarilio.racing.R;

public class MoreRing extends Activity {
    
   private WebView wv_Page;
    private String strURL="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_more);
        strURL = "http://www.recommend-site.example/FinalVersion/recommend/index.html";
        System.out.println("FileWebView strURL = " + strURL);
        // A scheme is added only when "http:" appears nowhere in the lowercased string. The fixed
        // URL already contains it, so it loads unchanged.
        if (strURL.toLowerCase().indexOf("http:")< 0)
        {
            strURL = "http://" + strURL;
        }
        wv_Page = (WebView) findViewById(R.id.wv_page);
        wv_Page.getSettings().setJavaScriptEnabled(true);
        // Passing true also removes disk-cached files, so each creation fetches the page again.
        wv_Page.clearCache(true);
        
        wv_Page.setBackgroundColor(Color.BLACK);
        System.out.println("strURL = " + strURL);
        wv_Page.loadUrl(strURL);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through web history first. Only on the first page does the default handling
        // close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv_Page.canGoBack()) {
            wv_Page.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
  //初始化菜单显示状态
  public boolean onPrepareOptionsMenu( Menu menu ){
    // The apk_menu resource must contain the home item, or findItem returns null here.
    menu.findItem(R.id.home).setVisible( false );

  return super.onPrepareOptionsMenu( menu );
  }
    // 创建选项菜单
  public boolean onCreateOptionsMenu( Menu menu ){
    MenuInflater mi = getMenuInflater();
    mi.inflate( R.menu.apk_menu, menu );

  return super.onCreateOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item ){
    super.onOptionsItemSelected( item );

    switch( item.getItemId() ){
    

      case R.id.refresh:{
    	  wv_Page.reload();

        break;
      }
      
    }

    // The method returns true for every item, handled or not, after the superclass call.
    return true;
      }
}
