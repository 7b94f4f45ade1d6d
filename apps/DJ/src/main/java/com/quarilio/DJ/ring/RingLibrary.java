/*
 * Hosts a web page of ringtones and bridges it to native code: the page calls audit to stream a
 * preview and download to fetch an mp3 into the current version's ring folder. A download runs as
 * a MultiDownloadNew started from QueryImgTask and tracked in mThreadsList, while a polling thread
 * turns its percentage into MyHandler messages that drive the progress dialog. When a file is done
 * or already on disk, DownloadFinished offers to set it as ringtone, notification or alarm, assign
 * it to a contact, delete it, or play it. bIndownload is the cancel flag shared across threads:
 * clearing it ends polling, and stopAllThreads stops the downloaders.
 */
package com.quarilio.DJ.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.DJ.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary  extends Activity {
	private static final String TAG = "MyLibrary";
	/**
	 * Downloaders started by QueryImgTask; every access is synchronized on the list, since the
	 * task adds from its background thread while cancel and onDestroy stop and clear it on the UI
	 * thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Shared by the UI thread, the task and the polling thread, hence volatile; true while a
	 * download should go on.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Choice made in the ring-type dialog: 0 ringtone, 1 notification, 2 alarm, as read by the
	 * switch in onCreateDialog.
	 */
	private int miSetType = 0;
	/**
	 * True while the screen was opened by a search intent and back has not yet left it.
	 */
	private boolean bSearch = false;
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	private WebView mWebView;
	/**
	 * Path every menu action works on; audit sets it to the page's URL, download to the local
	 * target path, and DownloadFinished and its actions read it.
	 */
	private String strMP3File;
	/**
	 * Each dialog is created once and reused; the first goes with web previews, the Prev one with
	 * local playback from the file menu.
	 */
	private ProgressDialog mStreamingProgressDlg, mStreamingProgressDlgPrev;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
	/**
	 * Two players so a web preview and a local playback never reset each other; both are released
	 * in onDestroy.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		dialog = new ProgressDialog(this);
		// Clearing the flag first makes the polling thread leave its loop, then every running
		// downloader is stopped.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RingLibrary.this.bIndownload = false;
				stopAllThreads();
			}
		});		
		
		Intent mIntent = getIntent();
		String strQueryStr = null;
		// A search intent carries the query text; only whether it is present is used here.
		if (Intent.ACTION_SEARCH.equals(mIntent.getAction())) {
			strQueryStr = mIntent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
	
	    webloaddlg.setMessage("web loading...");
	    webloaddlg.show();
	    
	    // A search launch loads no page, so the loading dialog is closed at once; otherwise it
	    // stays up until onPageFinished.
	    if (strQueryStr != null) {
	    	bSearch = true;
	    	webloaddlg.dismiss();
	    } else {
	    	bSearch = false;
			mWebView.loadUrl("http://www.ringsite.example/ringtone/" + getPackageName() + "/index1.html");
	    }

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages outside the ringtone site are handed to an external viewer
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringsite.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);					
				} else {
				  System.out.println(url);
				  view.loadUrl(url);
				}
				
				// Returning true in both branches means the WebView never follows a link by
				// itself; in-site pages are loaded explicitly with loadUrl, others go to an
				// external viewer.
				return true;
			}

			public void onPageFinished(WebView v, String url) {			   
			   webloaddlg.dismiss();
			   super.onPageFinished(v, url);
		    }
		});
				
		DemoJSInterface jsInterface = new DemoJSInterface();
		// Scripts in the page reach DemoJSInterface under the name apkshare and call audit and
		// download with a file URL.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped so the poller exits rather than
		// posting more progress to this screen.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.apk_menu, menu);  
        
		// Item id 5 is matched in onOptionsItemSelected to open the search box.
		menu.add(Menu.NONE, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
	
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {    
		// The superclass result is dropped; every selection returns true.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case 5:
			onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			// Home reloads the same start page that onCreate loads for a normal launch.
			mWebView.loadUrl("http://www.ringsite.example/ringtone/" + getPackageName() + "/index1.html");
			break;
		}
		
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the page history; only when none is left does it leave the screen,
	    // clearing bSearch on the way.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) { 
	    	mWebView.goBack(); 
	    	return true;         
	    } else if (keyCode == KeyEvent.KEYCODE_BACK && bSearch == true) {
	    	bSearch = false;
	    	return super.onKeyDown(keyCode, event);
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ok only finishes this screen; the negative button just closes the dialog.
	 */
	public void quitSystem(){
		new AlertDialog.Builder(this)  
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){  			
				finish();
			}		
		}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {  	            
		   	public void onClick(DialogInterface dialog, int whichButton) {  
		   		
		   	}  
		}).show();   
	}
	
	public boolean removeThread(Thread t){
		return false;
	}
	
	public void stopAllThreads(){
		synchronized (mThreadsList) {
		for(int i = 0; i < mThreadsList.size(); i++){
			// The cast holds because only MultiDownloadNew objects are ever added to the list.
			MultiDownloadNew tmpThread = (MultiDownloadNew) mThreadsList.get(i);
			if(tmpThread != null && tmpThread.isAlive()){
				tmpThread.stopRun();
			}
		}
		// The list is emptied even of downloaders that already finished, so afterwards it holds
		// only downloads started later.
		mThreadsList.clear();
		}
	}
	
	public void DownloadFinished() {
		// Asks the media scanner to index the file so MediaStore queries such as the one in
		// assingToContact can find it.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
	    // Title is the name after the last slash with every underscore removed, e.g.
	    // /x/tone_123.mp3 is shown as tone123.mp3.
	    String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
	    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle);
	    // The array order is bound to the cases below: 0 choose a ring type, 1 assign to a
	    // contact, 2 delete, 3 play the file locally.
	    builder.setItems(R.array.set_ring_option,
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		switch (which) {
	    		case 0:
	    			onCreateDialog(1).show();
	    			break;
	    		case 1:
	    			Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
	    			assingToContact(strMP3File);
	    			break;
	    		case 2:
	    			confirmDelete();
	    			break;
	    		case 3:
	    			// The local playback dialog is built once; its Stop button resets the player
	    			// and posts message 20, which reopens this menu through DownloadFinished.
	    			if (mStreamingProgressDlgPrev == null) {
	    				mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
	    				mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1)
	                                               .replaceAll("_", ""));
	    				mStreamingProgressDlgPrev.setIndeterminate(true);
	    				mStreamingProgressDlgPrev.setCancelable(true);
	    				mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int which) {
	    							previewPlayerPrev.stop();
	    							previewPlayerPrev.reset();
	    		      
	    							final Message msg = new Message();
	    							msg.what = 20;  //Handler Download finished
	    							myHandler.sendMessageDelayed(msg, 0);
	    						}
	    					}
	    				);
	    			}
	    			mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1)
	                                               .replaceAll("_", ""));
	    			mStreamingProgressDlgPrev.show();
	    			// Preparing runs off the UI thread; on completion the dialog closes and 20 is
	    			// posted again to reopen the menu, and a failure to play only closes the
	    			// dialog.
	    			new Thread(new Runnable() {
	    				public void run() {
	    					try {
	    						previewPlayerPrev.reset();
	    						previewPlayerPrev.setDataSource(strMP3File);
	    						previewPlayerPrev.prepare();
	    						previewPlayerPrev.start();
	    	        
	    						previewPlayerPrev.setOnCompletionListener(new OnCompletionListener() {
	    							public void onCompletion(MediaPlayer mp) {
	    								try {
	    									mStreamingProgressDlgPrev.dismiss();
	    									previewPlayerPrev.reset(); 
	    				            
	    									final Message msg = new Message();
	    									msg.what = 20;  //Handler Download finished
	    									myHandler.sendMessageDelayed(msg, 0);					            
	    								} catch (Exception e) {
	    				            
	    								}
	    							}      
	    						});
	    					} catch (Exception e) {
	    						mStreamingProgressDlgPrev.dismiss();
	    	        
	    					}
	    				}       
	    			}).start();    	
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Reset to 0 so the stored choice matches the first item, which is preselected each
			// time the dialog is built.
			miSetType = 0;
			
			AlertDialog.Builder builder = new
			    AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					miSetType = which;
				}
			}).setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					switch(miSetType) {
					case 0:
						File mp3ringFile = new File(strMP3File);    
						// Every type follows the same steps: copy the file with a type code (1
						// ringtone, 2 notification, 4 alarm), drop any MediaStore row for the
						// copy's path, insert a fresh row with only that type's flag set, and make
						// the new URI the system default; a missing file only shows the failure
						// toast.
						if (mp3ringFile.isFile() && mp3ringFile.exists()) {          										
							String strPathSrc = RingPreviewerActivity.copyMP3(RingLibrary.this, mp3ringFile, 1);
	
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, strPathSrc);
							values.put(MediaStore.MediaColumns.TITLE, mp3ringFile.getName());
							values.put(MediaStore.MediaColumns.SIZE, mp3ringFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(strPathSrc);
							// Deleting first leaves one row per path, so setting the same file
							// again does not add duplicate entries.
							RingLibrary.this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{strPathSrc});
	              
							Uri newUri = RingLibrary.this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(strPathSrc), values);	                  
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);
							Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
						} else {
							Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
						}
						break;
					case 1:                  	  
						File mp3NotificationFile = new File(strMP3File);  
						if (mp3NotificationFile.isFile() && mp3NotificationFile.exists()) {
							String strPathSrc = RingPreviewerActivity.copyMP3(getApplicationContext(), mp3NotificationFile, 2);
	                      
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, strPathSrc);
							values.put(MediaStore.MediaColumns.TITLE, mp3NotificationFile.getName());
							values.put(MediaStore.MediaColumns.SIZE, mp3NotificationFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
							values.put(MediaStore.Audio.Media.IS_ALARM, false);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(strPathSrc);
							RingLibrary.this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{strPathSrc});
							
							Uri newUri = RingLibrary.this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(strPathSrc), values);
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
							Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
						} else {
							Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
						}      	      
						break;
					case 2: 
						File mp3AlarmFile = new File(strMP3File);  
						if (mp3AlarmFile.isFile() && mp3AlarmFile.exists()) {
							String strPathSrc = RingPreviewerActivity.copyMP3(getApplicationContext(), mp3AlarmFile, 4);
	      
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, strPathSrc);
							values.put(MediaStore.MediaColumns.TITLE, mp3AlarmFile.getName());
							values.put(MediaStore.MediaColumns.SIZE, mp3AlarmFile.length());
							values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
							values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
							values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
							values.put(MediaStore.Audio.Media.IS_ALARM, true);
							values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
							Uri uri = MediaStore.Audio.Media.getContentUriForPath(strPathSrc);
							RingLibrary.this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{strPathSrc});			            	           
							Uri newUri = RingLibrary.this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(strPathSrc), values);			            	           
							RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri);
							Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
						} else {
							Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
						}	    	      
						break;
					default:
						break;
					}		
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});

			return builder.create();  
		}
		
		return null;
	}
	
	private void confirmDelete() {  
		AlertDialog.Builder builder = new 
		    AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					String strPathSrc = strMP3File;	
					// An empty path skips deletion without any message.
					if (strPathSrc.length() > 0) {
						File delFile = new File(strPathSrc);
						
						try {
							// Only an existing file inside the ring folder is deleted; anything
							// else reports failure.
							if (delFile.isFile() && delFile.exists() && DefUtils.isInRingFolder(delFile)) {
								delFile.delete();
								Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
							} else {
								Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
							}
						} catch (Exception e) {
							e.printStackTrace(); 
							Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
						}
            
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        
			}
		}).setCancelable(true).show();		
	}
	
	private void handleIntent(Intent intent) {
		String intentStr = intent.getAction();
	
		if (Intent.ACTION_SEARCH.equals(intentStr)) {
			intent.getStringExtra(SearchManager.QUERY);
			Message msg = new Message();
			msg.what = 11;//Search
			myHandler.sendMessageDelayed(msg, 0);			
		}	  
	}
	
	public boolean onSearchRequested() {    
		String str = "search";

		// Opens the search box prefilled with search and that text selected, so typing replaces
		// it; the search is local, not global.
		startSearch(str, true, null, false);
		
		return true;
	}
	
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		
		// Replacing the stored intent makes later getIntent calls see the search that just
		// arrived.
		setIntent(intent);
		handleIntent(intent);
	}
	
	public void assingToContact(final String strFileInput) {
		// Finds MediaStore rows whose path ends with the given path; only a leading wildcard is
		// added, and the first column of the first row is used as the id.
		final Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				                                                       null,
				                                                       "_data like ?",
				                                                       new String[]{"%" +  strFileInput}, 
				                                                       null);
	    Log.i(TAG, "strFile = " + strFileInput);
	    if (cursor.getCount() > 0) {
			cursor.moveToFirst();
	        int id = cursor.getInt(0);
	        cursor.close();
	        // The contact picker receives the audio item's content URI as intent data and stores
	        // it as the contact's ringtone.
	        Uri uri = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);          
	        Intent intent = new Intent();
	        intent.setData(uri);
	        intent.setClass(RingLibrary.this, ChooseContactActivity.class);
	        startActivity(intent);
	    } else {
	        cursor.close();
	    	// With no row yet, the file is registered as a ringtone after removing any stale row
	    	// for its path, and the newly inserted URI is passed on instead.
	    	File file = new File(strFileInput);
	    	if (file.exists()) {
	    		ContentValues values = new ContentValues();
	            values.put("_data", file.getAbsolutePath());
	            values.put("title", file.getName());
	            values.put("_size", file.length());
	            values.put("mime_type", "audio/mp3");
	            values.put("is_alarm", false);
	            values.put("is_notification", false);
	            values.put("is_ringtone", true);
	            values.put("is_music", false);
	
	            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
	            String strFile = file.getAbsolutePath();
	            RingLibrary.this.getContentResolver().delete(uri, "_data=?", new String[]{strFile});
	            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	            Intent intent = new Intent();
	            intent.setData(uri);
	            intent.setClass(RingLibrary.this, ChooseContactActivity.class);
	            startActivity(intent);
	    	} else {
	    		Toast.makeText(this, "error", 1000).show();
	    		Log.i(TAG, "error");
	    	}        
	    }
	}
	
	/**
	 * Created with the activity, so it runs on the UI thread; background threads post here so
	 * dialogs and toasts are handled on that thread.
	 */
	private class MyHandler extends Handler {
		/**
		 * Message codes; 20 (playback stopped or ended) and -2 (download ended short or cancelled)
		 * are used as bare numbers by their senders.
		 */
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";
	
		private MyHandler() {
			
		}
	
		private void notifyDataSetChanged() {
			Message msg=new Message();
			msg.what=NOTIFY_DATA;
			this.sendMessage(msg);
		}
	
		private void showMyDialog() {
			this.sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			this.sendEmptyMessage(DISMISS_DIALOG);
		}
	
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			  
			switch (msg.what) {
			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			case SHOW_DIALOG:
				Log.i(TAG, " show called 1 ");
				// Progress arriving after a cancel is dropped by the flag check; a message without
				// text shows as 0%.
				if (dialog != null && bIndownload == true) {
					String data = (String) msg.obj;
					if (data == null){
						data = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + data);
					dialog.show();
				}
				break;
			// Success path: closes the progress dialog, shows a toast, then opens the file menu
			// for strMP3File.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
					
					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			case -2:
				// Sent by the polling thread when a download stops before 100% or was cancelled.
				dialog.dismiss();
				break;
			case 20:
				// Posted after local playback stops or completes, to reopen the file menu.
				DownloadFinished();
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	  
	class QueryImgTask extends AsyncTask <Object, Integer, Object>{
		/**
		 * Called directly from the polling thread rather than through publishProgress; each
		 * percent is relayed as a SHOW_DIALOG message with text such as 42%.
		 */
		protected void onProgressUpdate(int percnt) {
			if (bIndownload == false) {
				dialog.dismiss();
			} else {
				final Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;  //Handler Show loading dialog
				msg.obj = percnt + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
	    }
	    
		@Override
		protected Object doInBackground(Object... params) {
			// params as packed by download: 0 source URL, 1 local target path, 2 thread count as a
			// decimal string.
			bIndownload=true;
			String strWallTemp = DefUtils.strRingTemp;
			final int iThreadNum = Integer.parseInt((String)params[2]);
			System.out.println((String)params[0]);
			System.out.println((String)params[1]);
			System.out.println(strWallTemp);
			final String strObj = (String)params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadNum, (String)params[0], (String)params[1], strWallTemp);
			// Registered before start so a cancel arriving right away can still stop it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// doInBackground returns at once; this thread does the waiting, checking progress
			// every 200 ms.
			Thread tdDownload = new Thread(new Runnable(){
				public void run() {
					final long iStartTime = (new Date()).getTime();
					// Poll the download progress until it completes or is cancelled
					while (multiDownload.getPercntInt() < 100 && bIndownload==true){
						try{
							Thread.sleep(200);
							QueryImgTask.this.onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e){
							Message msg=new Message();
							msg.what=-1;
							myHandler.sendMessage(msg);
						}
					}
					Message msg=new Message();
					// Only a full 100% with the flag still set counts as success and carries the
					// target path; anything else sends -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload==true){
						msg.what=MyHandler.NOTIFY_DATA;
						msg.obj = strObj;
					} else {
						msg.what=-2;
						
						dialog.dismiss();
					}
	          
					myHandler.sendMessage(msg);
				}
			});
			tdDownload.start();
			
			return true;
		}
	}

	class DemoJSInterface{
		/**
		 * The page URL becomes strMP3File and is streamed directly by previewPlayer.
		 */
		public void audit(String url) {
			Log.i(TAG, "-----audit---------------------- " + url);
			strMP3File = url;
			
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
						
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							previewPlayer.stop();
							previewPlayer.reset();
							Log.i(TAG, "audit onClick");
						}
					}
				);
			}
			  
			// The dialog title is the URL's last path segment.
			String strFileName = url.substring(url.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();

			// prepare blocks while the stream buffers, so it runs on its own thread; the dialog
			// closes when playback completes or on any error.
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						previewPlayer.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset(); 
									Log.i(TAG, "audit onCompletion called");
								} catch (Exception e) {
									
								}
							}      
						});
					} catch (Exception e) {
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}        
			}).start();
		}
	
		public void download(String url) {
			QueryImgTask qrImgTask = new QueryImgTask();
			Object mObj[] = new Object[3];
			mObj[0] = url;
			  
			String app_version_name = DefUtils.getAppVersion(getApplicationContext());
			// The target sits in the folder for the current app version under the ring path.
			String sdcard_path = DefUtils.strRingPath + "version" + "/" + app_version_name + "/";
			  
			String lstr=url.substring(0,url.lastIndexOf('/'));
			String rstr=url.substring((url.lastIndexOf('/')+1));
			// The hash of the URL's directory is spliced in before each dot to keep same-named
			// files from different folders apart: with a hash of 123, tone.mp3 becomes
			// tone_123.mp3 and a.b.mp3 becomes a_123.b_123.mp3; the hash may be negative.
			sdcard_path += rstr.replace(".", "_" + lstr.hashCode() + ".");
			strMP3File = sdcard_path;
			// A file already on disk skips the network and goes straight to the file menu.
			if (FileUtil.fileExist(strMP3File)) {
				DownloadFinished();
			} else {
				mObj[1] = sdcard_path;
				// Three download threads, passed as a string because doInBackground parses
				// params[2].
				mObj[2] = String.valueOf(3);
				final Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;  //Handler Show loading progress bar 
				msg.obj="0%";
				// SHOW_DIALOG only shows while bIndownload is true; the task posts it again right
				// after setting the flag.
				myHandler.sendMessageDelayed(msg, 0);	  
				qrImgTask.execute(mObj);
			}
		}
	}
}
