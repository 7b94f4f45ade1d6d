/*
 * Shows the online album catalogue in a WebView and a list of saved album URLs read from
 * bookmark.xml, with only one of the two panels visible at a time. onCreate builds both panels,
 * hides the saved list and loads the start page under a progress dialog that onPageFinished
 * dismisses. Album links under the root that end in "/" and taps on saved rows both go through
 * openAlbum to GridActivity. The options menu refreshes the page, goes home or opens the saved
 * list, a long press deletes a saved album after confirmation, and Back leaves the list before it
 * steps back through web history.
 */
package com.quarilio.popularWP.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quarilio.popularWP.R;
import com.quarilio.utils.BookMarkUtil;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Protocals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * WallTab's Library tab: the online album catalogue in a WebView, and the albums saved by
 * GridActivity. Both open an album in GridActivity.
 */
public class ImageLibrary extends Activity {
	/**
	 * Both the start page and the home target; its root prefix is also what
	 * shouldOverrideUrlLoading tests to tell site pages from outside ones.
	 */
	private static final String strStartURL = Protocals.strHomeRootURL + "index.html";
	private ProgressDialog webloaddlg;
	private WebView mWebView;
	private View mLocalView;
	private SimpleAdapter mAdapter;
	/**
	 * Row i of the list is built from entry i here, so a clicked or long-pressed position indexes
	 * this list directly.
	 */
	private List<String> mBookMarks = new ArrayList<String>();
	/**
	 * The adapter was built over this same list object, so showBookMarks clears and refills it in
	 * place and then notifies, rather than assigning a new list.
	 */
	private ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
	/**
	 * Records which panel is showing; onKeyDown reads it to decide what Back does.
	 */
	private boolean bLocal = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_image_library);

		// The saved albums share the container with the web page; only one of them shows.
		mLocalView = View.inflate(this, R.layout.local_wallpaper, null);
		((ViewGroup) findViewById(R.id.mylib_layer)).addView(mLocalView);
		ListView lvAlbums = (ListView) mLocalView.findViewById(R.id.category_list);
		mAdapter = new SimpleAdapter(this, mlist, R.layout.local_wallpaper_item,
				new String[] { "_name", "_url" }, new int[] { R.id.tv_txt_cat, R.id.tv_txt_cat1 });
		lvAlbums.setAdapter(mAdapter);
		lvAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openAlbum(mBookMarks.get(position));
			}
		});
		registerForContextMenu(lvAlbums);
		// Starts on the web panel with bLocal false, so Back first goes to web history.
		showLocal(false);

		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		webloaddlg.setMessage("web loading...");
		// Shown before the first load starts; onPageFinished dismisses it.
		webloaddlg.show();
		mWebView.loadUrl(strStartURL);

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// An album is a folder under the wallpaper root; other pages of the site stay
				// here, and outside pages go to an external viewer
				if (!url.startsWith(Protocals.strHomeRootURL)) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No installed app handles this address; stay on the current page
					}
				} else if (url.endsWith("/")) {
					// For example, strHomeRootURL + "cats/" opens that folder in GridActivity
					// instead of loading it here.
					openAlbum(url);
				} else {
					view.loadUrl(url);
				}
				// Returning true stops the WebView from loading the URL itself, which is why
				// in-site pages are loaded explicitly with view.loadUrl.
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});
	}

	/**
	 * The album's folder URL is also its bookmark, so GridActivity's Save album stores it.
	 */
	private void openAlbum(String strURL) {
		Intent intent = new Intent(this, GridActivity.class);
		intent.putExtra("url", strURL);
		intent.putExtra("bookmark", strURL);
		startActivityForResult(intent, 0);
	}

	private void showLocal(boolean bShow) {
		bLocal = bShow;
		findViewById(R.id.webparent).setVisibility(bShow ? View.GONE : View.VISIBLE);
		mLocalView.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reloads the saved albums: the name is the folder's last path segment.
	 */
	private void showBookMarks() {
		// Re-reads the file on every call, so albums saved in GridActivity show up the next time
		// the list is opened.
		mBookMarks = new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark").getElementList();
		mlist.clear();
		for (String strURL : mBookMarks) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// For strHomeRootURL + "cats/" the row name is "cats", because the empty segment after
			// the trailing slash is not counted.
			map.put("_name", Uri.parse(strURL).getLastPathSegment());
			map.put("_url", strURL);
			mlist.add(map);
		}
		mAdapter.notifyDataSetChanged();
		showLocal(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.local_img_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is captured as final because the dialog's listener runs after this method
		// has returned.
		final int iPos = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_warning)
		.setMessage(R.string.tip_del_album)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the entry by row position, then re-reads the file so mBookMarks and the
				// rows again match it.
				new BookMarkUtil(DefUtils.strWallDownload + "bookmark.xml", "bookmark").delete(iPos);
				showBookMarks();
			}
		}).setNegativeButton(R.string.btn_cancel, null).show();
		// Reports the item as handled straight away, before the user answers the dialog.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wp_apk_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl(strStartURL);
			break;
		default:
			// The item without an id: the saved albums
			showBookMarks();
			break;
		}
		// Every item counts as handled, including the default case.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the saved list, then steps back through web history, and only then
		// falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && bLocal) {
			showLocal(false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing, for example when the page never finished
		// loading, so it is not left attached to the destroyed activity's window.
		if (webloaddlg != null && webloaddlg.isShowing()) {
			webloaddlg.dismiss();
		}
		super.onDestroy();
	}
}
