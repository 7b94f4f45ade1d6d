/*
 * Hosts a web page of ringtones in a WebView and lets its scripts call back into the activity
 * through an object registered as "apkshare", whose audit method streams a preview and whose
 * download method fetches a file. A download runs as a MultiDownloadNew thread started from
 * QueryImgTask and kept in mThreadsList, so cancel and onDestroy can stop it, while a polling
 * thread reports progress to MyHandler on the UI thread. When the file is complete or already on
 * disk, DownloadFinished hands it to the media scanner and offers to set it as ringtone,
 * notification or alarm, assign it to a contact, delete it or play it. strMP3File holds the path
 * of the last requested file and every one of these steps reads it, so they depend on download
 * having set it first.
 */
package com.quarilio.sexy.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.sexy.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	
	private WebView mWebView;
	private static final String TAG = "MyLibrary";

	/**
	 * Built by the first audit call and reused for later previews; its Stop button halts
	 * previewPlayer.
	 */
	private ProgressDialog  mStreamingProgressDlg;
	
	/**
	 * Shown while the start page loads and dismissed in onPageFinished, or dismissed at once when
	 * the activity was opened for a search.
	 */
	private ProgressDialog webloaddlg;
	/**
	 * Built the first time the play option of DownloadFinished is chosen and reused after that; it
	 * belongs to local playback through previewPlayerPrev.
	 */
	private ProgressDialog  mStreamingProgressDlgPrev;

	/**
	 * Holds the download threads started by QueryImgTask; it is used as its own lock because
	 * entries are added on the task's worker thread and cleared from the UI thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * True from the start of a download until cancel or destroy; volatile because the polling
	 * thread reads it to leave its loop early and to choose between the success and cancel
	 * messages.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Index picked in the set-ring dialog; the OK handler treats 0 as ringtone, 1 as notification
	 * and 2 as alarm.
	 */
	private int miSetType = 0;

	/**
	 * Download progress dialog, shared by MyHandler and the polling thread.
	 */
	private ProgressDialog dialog;
   
	/**
	 * True when the activity was opened by a search intent; cleared by the Back key.
	 */
	private boolean bSearch = false;
	
	private String mStrPath = DefUtils.strRingPath;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		
		dialog = new ProgressDialog(this);
		// Cancel clears the flag before stopping threads, so the polling thread leaves its loop
		// and sends the cancel message instead of success.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				bIndownload = false;
				stopAllThreads();
			}
		});

		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		String strQuery = null;
		// Only whether a query is present is used here: with one, the start page is not loaded.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			strQuery = queryIntent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);
		
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings ws = mWebView.getSettings();
		
		// JavaScript must be on for page scripts to call the apkshare interface; saved passwords
		// and form data are turned off.
		ws.setJavaScriptEnabled(true);
		ws.setSavePassword(false);
		ws.setSaveFormData(false);
		ws.setSupportZoom(true); 
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		if (strQuery != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch=false;
			// The start page URL is built from the package name, so each app build gets its own
			// index page on the ring host.
			mWebView.loadUrl("http://www.ringhost.example/ringtone/" + getPackageName() + "/index1.html");
		}
		
		//本站页面在WEBVIEW里打开，其它链接交给系统处理
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			  // Only plain http links on the ring host stay in this WebView; anything else goes to
			  // the system with ACTION_VIEW. For example, an https link on the same host is handed
			  // out because the scheme check is exact. Returning true in both branches means the
			  // WebView never loads a URL by itself.
			  if(!"http".equals(Uri.parse(url).getScheme()) || !"www.ringhost.example".equals(Uri.parse(url).getHost())){
			    Uri uri = Uri.parse(url);
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    RingLibrary.this.startActivity(intent);
			   } else {
				   System.out.println(url);
				   view.loadUrl(url);
			   }
			   return true;
			 }

			@Override
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});


		//实例化所开发的接口
		DemoJSInterface demojsi = new DemoJSInterface(); 

		// Page scripts reach demojsi under the name apkshare, for example by calling
		// apkshare.download(url).
		mWebView.addJavascriptInterface(demojsi, "apkshare"); 
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before stopping the threads so any polling loop exits, and both
		// preview players are released after that.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.apk_menu, menu);
		// Item id 5 is the search entry handled in onOptionsItemSelected, so it must not collide
		// with an id used in apk_menu.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 5:
			onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.ringhost.example/ringtone/" + getPackageName() + "/index1.html");
			break;
		}
		// Returning true marks every item as handled, including ones not listed in the switch.
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps back through the page history; only when there is no earlier page
			// does the default handling run, which can close the screen.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			if (bSearch) {
				this.bSearch = false;
			    return super.onKeyDown(keyCode, event);
			}
		}   
			return super.onKeyDown(keyCode, event);
	}
	
	public void quitSystem() {
		// Asks for confirmation and finishes the activity only when the OK button is pressed;
		// Cancel just closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								return;
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								return;
							}
						})
				.show();
		return;
	}
	
	
	public boolean removeThread(Thread t) {
		return false;
	}
	
	/***
	 * 停止所有线程
	 */
	public void stopAllThreads() {
		// Each live thread in the list gets stopRun and the list is then emptied, all under one
		// lock; entries are cast to MultiDownloadNew, so only that type may be added.
		synchronized (mThreadsList) {
		for (int i = 0; i < mThreadsList.size(); i++) {
			MultiDownloadNew tempThread = (MultiDownloadNew) mThreadsList.get(i);
			if (tempThread != null) {
				if (tempThread.isAlive()) {
					tempThread.stopRun();
				}
			}
		}
		mThreadsList.clear();
		}
	}
	
	private String strMP3File;
	
	/**
	 * Plays streamed previews from audit.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	/**
	 * Plays the downloaded local file from the play option of DownloadFinished; it is kept apart
	 * from previewPlayer so the two paths reset only their own player.
	 */
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	
	//define a handler to update ui
	private MyHandler myHandler = new MyHandler();
	
	
	
    /**
     * Created as a field, so it runs on the thread that builds the activity; worker threads send
     * it messages to touch dialogs and toasts on that thread.
     */
    class MyHandler extends Handler {
    private static final int NOTIFY_DATA = 1;
	private static final int DISMISS_PROGRESSBAR = 3;
	private static final int SHOW_DIALOG = 6;
	private static final int SHOW_PROGRESSBAR = 2;
	private static final int SHOW_DOWNLOAD_PERCENT = 4;
	private static final int DISMISS_DIALOG = 7;
	private static final String INFO = "info";
	private static final int SHOW_MSG = 8;
        
		
        private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

        private void notifyDataSetChanged() {
        	Message msg = new Message();
            msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}
        
        private void showMyDialog() {
        	sendEmptyMessage(SHOW_DIALOG);
		}
              
        public void handleMessage(Message msg) {
             Log.i(TAG, "paramMessage.what: " + msg.what);
             
            switch (msg.what) {
             // Code -2 comes from the polling thread when a download ends without reaching 100% or
             // was cancelled.
             case -2:
            	 dialog.dismiss();
            	 break;
                             
             // Download complete: the dialog closes, a toast appears at the bottom (gravity 80 is
             // Gravity.BOTTOM) and the file options are offered.
             case NOTIFY_DATA:
            	 if (dialog!=null) {
            		 dialog.dismiss();
   	                 Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
   	                 toast.setGravity(80, 0, 0);
   	                 toast.show();	                 
	                 DownloadFinished();
            	 }	              
                 break;
                 
             // Shown only while a download is active; obj carries the percent text, and an empty
             // message, as sent from doInBackground, falls back to "0%".
             case SHOW_DIALOG: 
            	 Log.i(TAG, " show called 1 ");
            	 if (dialog!=null && bIndownload) {
            	  String strTmp = (String) msg.obj;
                  
                  if (strTmp==null)
                	  strTmp = "0%";

                  Log.i(TAG, " show called 2 ");
            	  dialog.setMessage("Loading " + strTmp);

            	  dialog.show();
            	 }	
                 break;   

             case DISMISS_DIALOG:
            	 Log.i(TAG, " dismiss called 1 ");
            	 if (dialog!=null) {
            		 Log.i(TAG, " dismiss called 2");
                   dialog.dismiss();
            	 }	
                 break;
                 
             // Code 20 is posted when local playback ends or is stopped, reopening the options
             // list for the same file.
             case 20:
            	 DownloadFinished();
            	 break;
             }
          super.handleMessage(msg);
       }
    }

	
	/**
	 * 下载完成后通知媒体库，并显示铃声操作选项
	 */
	 public void DownloadFinished() {
		
	    // Broadcasting a scan request for the file lets the media store pick up the new download.
	    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
        // intent是指定的广播的内容
        sendBroadcast(intent);

           String newname = this.strMP3File.substring(this.strMP3File.lastIndexOf('/') + 1);
			// Title is the last path segment with underscores removed; for example
			// "/r/tone_77.mp3" becomes "tone77.mp3".
			String strTitle = newname.replaceAll("_", "");
            
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(strTitle);
            // Option indexes: 0 sets the file as a system sound, 1 assigns it to a contact, 2
            // deletes it, 3 plays it here.
            alertBuilder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					
					case 0:
						//set ring
						 onCreateDialog(1).show();

						break;
					case 1:									
							//set contact						
							Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
							assingToContact(strMP3File);							
						break;
					case 2:
						//delete mp3 file
						confirmDelete();							
						break;
					case 3:
								
							if (mStreamingProgressDlgPrev==null) {
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
							mStreamingProgressDlgPrev.setTitle((strMP3File.substring(strMP3File.lastIndexOf('/') + 1)).replaceAll("_", ""));
							mStreamingProgressDlgPrev.setIndeterminate(true);
							mStreamingProgressDlgPrev.setCancelable(true);					
							
							mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
									new DialogInterface.OnClickListener() {
										// Stopping resets the player so it can take a new data
										// source, then posts 20 to bring back the options list.
										public void onClick(DialogInterface dialogInterface, int i) {
											previewPlayerPrev.stop();
											previewPlayerPrev.reset();
											
											Message msg = new Message();
						                    msg.what = 20;
											myHandler.sendMessageDelayed(msg, 0L);
											
										}
									});
							}
							// The title is set again on each show because strMP3File may point to
							// a different file than when the dialog was built.
							mStreamingProgressDlgPrev.setTitle((strMP3File.substring(strMP3File.lastIndexOf('/') + 1)).replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();
							
							//开始播放音频
							new Thread(new Runnable() {
								// Playback runs on its own thread because prepare blocks until the
								// file is ready; the completion listener is attached after start.
								public void run() {
									
									try {
										previewPlayerPrev.reset();
										previewPlayerPrev.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();
										
										previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											
											// When the clip ends, the dialog closes, the player
											// resets and code 20 reopens the options list.
											public void onCompletion(MediaPlayer mp) {
												try {
													 
													mStreamingProgressDlgPrev.dismiss();
													
													previewPlayerPrev.reset();
													
													Message msg = new Message();
								                    msg.what = 20;
													myHandler.sendMessageDelayed(msg, 0L);
												}
												catch (Exception e) {
												}
											}
										});
									}
									catch (Exception e) {
										// Any failure to load or start the file just closes the
										// playback dialog.
										mStreamingProgressDlgPrev.dismiss();
									}
								}
							}).start();
						break;										
					}
				}
			});
            
            AlertDialog alert = alertBuilder.create();
            alert.show();
	 }
	 
	 
		protected AlertDialog onCreateDialog(int id) {
			switch (id) {
			default:
				return null;
			case 1:
				// Reset to match the single-choice list's preselected item 0, since the OK handler
				// reads miSetType even if the user taps nothing.
				miSetType = 0;


				AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(
						android.R.drawable.ic_dialog_alert ).setTitle(
								R.string.ring_picker_title);

				builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
							
						}
					});
				
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// Each case copies the file into a per-type folder with copyMP3,
								// deletes any media row already recorded for the copy's path,
								// inserts a fresh row flagged for that type only and makes it the
								// system default. For a ringtone the copy lands in
								// ".../version/<appVersion>/ringtone/<name>".
								switch (miSetType) {
								case 0:
									//set ringtone
									File fSrc = new File(strMP3File);
									if (fSrc.isFile() && fSrc.exists()) {
										
										String strCopyPath = RingPreviewerActivity.copyMP3(RingLibrary.this, fSrc, RingtoneManager.TYPE_RINGTONE);
										ContentValues values = new ContentValues();
										values.put(MediaStore.MediaColumns.DATA,strCopyPath);
										values.put(MediaStore.MediaColumns.TITLE, fSrc.getName());
										values.put(MediaStore.MediaColumns.SIZE,fSrc.length());
										values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");										
										values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
										values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
										values.put(MediaStore.Audio.Media.IS_ALARM, false);
										values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										
										Uri uri = MediaStore.Audio.Media.getContentUriForPath(strCopyPath);
										
										//如果已存在搜存储，先删除原记录
										getContentResolver().delete(uri,
												MediaStore.MediaColumns.DATA + "=?",
												new String[] { strCopyPath });
										
										uri = MediaStore.Audio.Media
												.getContentUriForPath(strCopyPath);
										// The row URI returned by insert is what becomes the
										// default ringtone.
										Uri  newUri = getContentResolver().insert(uri, values);
										RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,RingtoneManager.TYPE_RINGTONE, newUri);
										
										Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
									}
									else {
										Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
									}
									
									
									
									break;
								
								// Notification: same steps as the ringtone case, with the copy
								// placed in the notification folder.
								case 1:
									
									fSrc = new File(strMP3File);
									if (fSrc.isFile() && fSrc.exists()) {
										
										String strCopyPath = RingPreviewerActivity.copyMP3(getApplicationContext(), fSrc, RingtoneManager.TYPE_NOTIFICATION);
										ContentValues values = new ContentValues();
										values.put(MediaStore.MediaColumns.DATA,strCopyPath);
										values.put(MediaStore.MediaColumns.TITLE, fSrc.getName());
										values.put(MediaStore.MediaColumns.SIZE,fSrc.length());
										values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");		
										
										values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
										values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
										values.put(MediaStore.Audio.Media.IS_ALARM, false);
										values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										
										Uri uri = MediaStore.Audio.Media.getContentUriForPath(strCopyPath);
										
										//如果已存在搜存储，先删除原记录
										getContentResolver().delete(uri,
												MediaStore.MediaColumns.DATA + "=?",
												new String[] { strCopyPath });
										
										uri = MediaStore.Audio.Media
												.getContentUriForPath(strCopyPath);
										Uri  newUri = getContentResolver().insert(uri, values);
										RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,RingtoneManager.TYPE_NOTIFICATION, newUri);
										
										Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
									}
									else {
										Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
									}
									
									break;
									
								// Alarm: same steps again, with the copy placed in the alarm
								// folder.
								case 2:
									
									fSrc = new File(strMP3File);
									if (fSrc.isFile() && fSrc.exists()) {
										
										String strCopyPath = RingPreviewerActivity.copyMP3(getApplicationContext(), fSrc, RingtoneManager.TYPE_ALARM);
										ContentValues values = new ContentValues();
										values.put(MediaStore.MediaColumns.DATA,strCopyPath);
										values.put(MediaStore.MediaColumns.TITLE, fSrc.getName());
										values.put(MediaStore.MediaColumns.SIZE,fSrc.length());
										values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");		
										
										values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
										values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
										values.put(MediaStore.Audio.Media.IS_ALARM, true);
										values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										
										Uri uri = MediaStore.Audio.Media.getContentUriForPath(strCopyPath);
										
										//如果已存在搜存储，先删除原记录
										getContentResolver().delete(uri,
												MediaStore.MediaColumns.DATA + "=?",
												new String[] { strCopyPath });
										
										uri = MediaStore.Audio.Media
												.getContentUriForPath(strCopyPath);
										Uri  newUri = getContentResolver().insert(uri, values);
										RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,RingtoneManager.TYPE_ALARM, newUri);
										
										Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
									}
									else {
										Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
									}
									
									break;
									default:
									break;
								}
							}
						});
				
				// Cancel only closes the dialog; nothing is copied or changed.
				builder.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
				return builder.create();
			}
		}

	 //显示删除确认框
		private void confirmDelete() {

			// Asks before deleting strMP3File; an empty path does nothing, and a path that is not
			// an existing regular file shows the failure toast.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(
					R.string.title_notice).setMessage(R.string.msg_del);


			alertBuilder.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// The inner catch reports delete errors with a toast; the
									// outer one covers a null strMP3File, which fails in length().
									String strDir = strMP3File;
									if (strDir.length() > 0) {
										File f = new File(strDir);
										
										 
										try {
												if (f.isFile() && f.exists()) {
													f.delete();
													Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
												}
												else {
													Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
												}
											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(RingLibrary.this, R.string.msg_del_fail, 1000).show();
											}
										
									}

								} catch (Exception e) {
									e.printStackTrace();
									return;
								}
							}
						});
				

			
			alertBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {						
						}
					});

			alertBuilder.setCancelable(true).show();
		}
	 
	 
		
		private void handleIntent(Intent intent) {
			
			
		    // For a search intent, posts message code 11 to myHandler.
		    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		    	
		    	intent.getStringExtra(SearchManager.QUERY);
		    	Message msg = new Message();
                msg.what = 11;
				myHandler.sendMessageDelayed(msg, 0L);

		    }
		}
		
		public boolean onSearchRequested() {
			String strSearchText = "search";
			// Opens the search box with "search" already typed and selected, searching this app
			// rather than globally.
			startSearch(strSearchText, true, null, false);
			return true;
		}
		
		/**
		 * setIntent makes later getIntent calls see the newest search intent instead of the one
		 * that started the activity.
		 */
		protected void onNewIntent(Intent intent) {
			Log.i(TAG, "MyLibrary.onNewIntent invoked!");
			
			setIntent(intent);
			handleIntent(intent);
		}
		
		/***
		 * 如果媒体库里已有该mp3，则转向设置联系人铃声页面；如果没有，先把这个mp3加入媒体库
		 * **/
		public void assingToContact(String strFileInput) {
	      	 
			String strFile = strFileInput;
			// Looks for an external audio row whose DATA ends with the given path, using LIKE
			// "%path".
			Cursor c = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.MediaColumns.DATA + " like ?",
					new String[] { "%" + strFile }, null);
			
			Log.i(TAG, "strFile = " + strFile);
			// With a match, column 0 of the first row is taken as the row id and the contact
			// picker receives the URI base/id, for example ".../audio/media/42".
			if (c.getCount()>0) {
			c.moveToFirst();
			int rowId = c.getInt(0);
			c.close();
			
			Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			Uri currentUri = Uri.withAppendedPath(base, "" + rowId);

		    Intent intent = new Intent();
		    intent.setData(currentUri);
		    intent.setClass(RingLibrary.this, ChooseContactActivity.class);
		    startActivity(
		    intent);
			}
			else {
				// Without a match, the file is registered as a ringtone first, since the contact
				// screen is given a media store URI rather than a path.
				c.close();
				
				File locFile = new File(strFileInput);

				// A missing file only shows an "error" toast and a log line.
				if (locFile.exists()) {
					String filePath = locFile.getAbsolutePath();	
					ContentValues values = new ContentValues();

					values.put(MediaStore.Audio.Media.DATA,
							locFile.getAbsolutePath());

					values.put(MediaStore.Audio.Media.TITLE, locFile.getName());

					values.put(MediaStore.Audio.Media.SIZE, locFile.length());

					values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");

					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					Uri uri = MediaStore.Audio.Media
							.getContentUriForPath(locFile.getAbsolutePath());

					//如果已存在搜存储，先删除原记录
					getContentResolver()
						.delete(uri,
								MediaStore.MediaColumns.DATA + "=?",
								new String[] { filePath });

					// Insert it into the database
					Uri newUri = getContentResolver().insert(uri, values);
				    Intent intent = new Intent();
				    intent.setData(newUri);
				    intent.setClass(RingLibrary.this, ChooseContactActivity.class);
				    startActivity(
				    intent);
				} else {
					Toast.makeText(RingLibrary.this, "error", 1000).show();
					
					Log.i(TAG, "error");
				}
			}
		}
		
		
		 /**
	      * 供网页中的Javascript调用的接口类
	      */
	    
	    class DemoJSInterface {
	      /** 
	       * 试听网页传来的音频
	       * @param url 音频地址
	       */
	      public void audit(String url) {
	    	  
	    	  // Called by page script with a stream URL; the dialog title is its last segment, for
	    	  // example ".../ring/a.mp3" gives "a.mp3".
	    	  Log.i(TAG, "-----audit---------------------- " + url);
	    	  
	    	  final String strStreamUrl = url;
	          if (mStreamingProgressDlg==null) {
					mStreamingProgressDlg = new ProgressDialog(RingLibrary .this);
					mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
					mStreamingProgressDlg.setIndeterminate(true);
					mStreamingProgressDlg.setCancelable(true);					
					
					// Stop halts and resets the streaming player; the dialog itself closes through
					// its button.
					mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
									previewPlayer.stop();
									previewPlayer.reset();
									
									Log.i(TAG, "audit onClick");
								}
							});
					}

				  String newname = url.substring(url.lastIndexOf('/') + 1);
				  mStreamingProgressDlg.setTitle(newname);
				  mStreamingProgressDlg.show();
				  
				//开始在线播放
				
				new Thread(new Runnable() {
					public void run() {
						
						// Playback runs on a new thread because preparing a network source blocks
						// until enough data arrives.
						try {
							Log.i(TAG, "strStreamUrl = " + strStreamUrl);
							previewPlayer.reset();
							previewPlayer.setDataSource(strStreamUrl);
							previewPlayer.prepare();
							previewPlayer.start();
							
							
							previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								// At the end of the clip, the dialog closes and the player resets
								// so the next audit can set a new source.
								public void onCompletion(MediaPlayer mp) {
									try {
										 
										mStreamingProgressDlg.dismiss();
										
										previewPlayer.reset();
										Log.i(TAG, "audit onCompletion called");
									}
									catch (Exception e) {
									}
								}
							});
						}
						catch (Exception e) {
							// Any error while loading or starting the stream closes the dialog and
							// prints the trace.
							mStreamingProgressDlg.dismiss();
							e.printStackTrace();
						}
					}
				}).start();
	      }    	    
	      
	        public void download(String url) {
				QueryImgTask qrImgTask = new QueryImgTask();
				String strPath1 = "";

				String strPath = url;
				Object[] taskParams = new Object[3];
				taskParams[0] = strPath;
				
				String strVersion = DefUtils.getAppVersion(getApplicationContext());  
			    
			    strPath1 = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
				
				//以url的hashcode的方式保存
			    String  strUrlHead = url.substring(0, url.lastIndexOf('/'));
			    
			    strPath1 += (url.substring(url.lastIndexOf('/') + 1)).replace(".", "_" + strUrlHead.hashCode() + ".");
			    // strMP3File is set before the download starts, so every later option works on
			    // this path.
			    strMP3File = strPath1;
				
					  // A file already on disk skips the download and goes straight to the options
					  // list.
					  if (!FileUtil.fileExist(strMP3File)) {
						 
						 taskParams[1] = strPath1;							
						 // The thread count is passed as a string because doInBackground casts
						 // every parameter to String.
						 int iThreadnum = 3;
						 taskParams[2] = String.valueOf(iThreadnum); 
							
						 // Posts SHOW_DIALOG with "0%" before starting the task.
						 Message msg = new Message();
						 msg.what = MyHandler.SHOW_DIALOG;
						 msg.obj = "0%";
						 myHandler.sendMessageDelayed(msg, 0L);
						 qrImgTask.execute(taskParams);        	
				   } else {   
					   DownloadFinished() ;
				   }
			    
		    } 	    
	    }

	      /***
			 * 自定义的异步任务类
			 * 
			 *
			 */
		   class QueryImgTask extends AsyncTask {
				
				/**
				 * Called directly by the polling thread; it forwards the percent as text, for
				 * example 42 becomes "42%", through SHOW_DIALOG.
				 */
				protected void onProgressUpdate(int i) {
					if (bIndownload==false) {
						dialog.dismiss();
					}
					else {
						Message msg = new Message();
						msg.what = MyHandler.SHOW_DIALOG;
						msg.obj = i + "%";
						myHandler.sendMessageDelayed(msg, 0L);
					}
				}			
				
				/**
				 * Params are the URL, the destination path and the thread count as text;
				 * DefUtils.strRingTemp is passed as the download's temp folder. It returns as soon
				 * as the threads are started, and the result is reported later through MyHandler.
				 */
				protected Object doInBackground(Object[] params) {
					
					bIndownload = true;
					String strPath1 = DefUtils.strRingTemp;
					
					 
					int iThreadnum = Integer.parseInt((String)params[2]);
				
					System.out.println((String)params[0]);
					System.out.println((String)params[1]);
					
					System.out.println(strPath1);
					final String strObj = (String)params[1];
					final MultiDownloadNew multiDownload = new MultiDownloadNew(iThreadnum, 
				   		 (String)params[0], 
				   		 (String)params[1], 
				   		 strPath1);	
					
					// Added under the list's lock so stopAllThreads can find and stop it.
					synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
					multiDownload.start();
					
					myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
					
					//每200ms检查一次下载进度
         					Thread tdDownload = new Thread(new Runnable() {
							public void run(){
								
								new Date().getTime();
								// Polls every 200 ms until the download reports 100 or bIndownload
								// turns false.
								while (multiDownload.getPercntInt() < 100) {
									//下载被取消
									if (bIndownload==false) {
										break;
									}		
						            try {
										Thread.sleep(200);

										onProgressUpdate(multiDownload.getPercntInt());  
						    		}catch(InterruptedException j){
						            Message  msg = new Message();
									 msg.what = -1;			
								     myHandler.sendMessage(msg);
									
						    		}
						    	}
						        //要么下载完成，要么下载失败
						        Message  msg = new Message();
						        // Success needs both 100% and a still-active download; then
						        // NOTIFY_DATA carries the file path, and anything else sends -2.
						        if (multiDownload.getPercntInt() == 100 && bIndownload) {
									msg.what = MyHandler.NOTIFY_DATA;
									msg.obj = strObj;
						        }
						        else {
						        	msg.what = -2;
						        	dialog.dismiss();
						        }
								myHandler.sendMessage(msg); 						      
							}
					 });
					 tdDownload.start();
					
					 return true;
				}
		   }

}
