/*
 * A remote ringtone catalogue is shown in a WebView, and its JavaScript reaches the activity
 * through the "apkshare" object. Its download call derives a local path in strMP3File and starts a
 * MultiDownloadNew through QueryImgTask. A polling thread then reports percent or completion to
 * MyHandler on the UI thread. Completion, or a file already on disk, opens DownloadFinished's
 * menu: set as ringtone, notification or alarm, assign to a contact, delete, or preview. Threads
 * coordinate through the volatile bIndownload flag and the mThreadsList lock, and strMP3File holds
 * the file that every later action uses.
 */
package com.quarilio.Funny.ring;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.Funny.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	private final static String TAG = "MyLibrary";
	
	/**
	 * Holds the downloader of each started download. Every access synchronizes on the list itself,
	 * because doInBackground adds to it from a worker thread while stopAllThreads runs on the UI
	 * thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private WebView mWebView;
	private ProgressDialog webloaddlg;
	private ProgressDialog dialog;
	/**
	 * Volatile because the UI thread clears it (cancel button, onDestroy) while the polling thread
	 * and doInBackground's worker read or set it. Clearing it is what ends a running download's
	 * polling loop.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Index of the choice in the ring type dialog. 0 means ringtone, 1 notification and 2 alarm,
	 * matching the switch in the OK handler.
	 */
	private int miSetType = 0;
	/**
	 * True when the activity was opened by a search intent.
	 */
	private boolean bSearch = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		
		dialog = new ProgressDialog(this);

		// Setup download dialog
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					// Clearing the flag first makes the polling thread leave its loop and report a
					// -2 result. stopAllThreads then halts the download threads themselves.
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}

				});
		
		Intent intent = getIntent();
		String query = null;
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			query = intent.getStringExtra(SearchManager.QUERY);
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
		// A search launch loads no page, so the loading dialog shown just above is closed at once.
		if (query != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
			mWebView.loadUrl("http://www.tonehost.example/ringtone/" + getPackageName() + "/index1.html");
		}

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only plain http links on the catalogue host stay in the WebView. A different
				// host, or any other scheme including https, is handed to whatever app handles
				// ACTION_VIEW. Returning true in both branches means the WebView never navigates
				// on its own.
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tonehost.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}
			
			public void onPageFinished(WebView view, String url) {
				// This runs after every finished page, not just the first. Dismissing a dialog
				// that is not showing has no visible effect.
				webloaddlg.dismiss();
				
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface demoJSInterface = new DemoJSInterface();
		// Page scripts call apkshare.download(url) and apkshare.audit(url). Only the public
		// methods of DemoJSInterface are intended as entry points.
		mWebView.addJavascriptInterface(demoJSInterface, "apkshare");
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		// Both players are created when the activity is constructed, so they always exist here.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		// Id 5 must match the search case in onOptionsItemSelected.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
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
			mWebView.loadUrl("http://www.tonehost.example/ringtone/" + getPackageName() + "/index1.html");
			break;
		default:
			break;
		}
		// Returning true marks every item as handled, including ids with no case.
		return true;
	}
	
	/**
	 * previewPlayer streams a remote preview for audit(). previewPlayerPrev plays the downloaded
	 * local file from option 3 of the DownloadFinished menu.
	 */
	private MediaPlayer previewPlayer  = new MediaPlayer();
	private MediaPlayer previewPlayerPrev  = new MediaPlayer();
	/**
	 * Path of the most recently requested download. It is overwritten by each download() call, and
	 * DownloadFinished, the ring type dialog, confirmDelete and assingToContact all act on it.
	 */
	private String strMP3File;
	
	class DemoJSInterface {

		// Lets JavaScript initiate a ringtone download
		public void download(String url) {
			// The three slots are the remote URL, the local destination path, and the thread count
			// as a String. doInBackground reads them in that order.
			QueryImgTask query = new QueryImgTask();
			Object obj[] = new Object[3]; 
			obj[0] = url;

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String strDest1 = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
			String strDest2 = url.substring(0, url.lastIndexOf('/'));
			String strDest3 = url.substring(url.lastIndexOf('/')+1);			
			strDest3 = strDest3.replace(".", "_" + strDest2.hashCode() + ".");
			strDest1 += strDest3;
			
			strMP3File = strDest1;
			
			// A file that is already on disk skips the download and goes straight to the options
			// menu.
			if(FileUtil.fileExist(strMP3File)){
				DownloadFinished();
				return;
			}
			obj[1] = strDest1;

			int threadNum = 3;
			obj[2] = String.valueOf(threadNum);
			// doInBackground sends SHOW_DIALOG again after it sets bIndownload. This is needed
			// because the handler shows the dialog only while that flag is true.
			Message msg = new Message();
			msg.what = MyHandler.SHOW_DIALOG;
			msg.obj = "0%";						
			RingLibrary.this.myHandler.sendMessageDelayed(msg, 0);
			query.execute(obj);
		}
		
		/**
		 * Streams the URL into previewPlayer without saving it. The progress dialog is built once
		 * and reused, and only its title changes per call.
		 */
		public void audit(String url){
			Log.i("MyLibrary", "-----audit---------------------- " + url);
								
			final String strStreamUrl = url;		
						
			// Lazy creation keeps a single dialog and Stop button for every preview.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {
					// Stop only halts and resets the player. Pressing the button also closes the
					// dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
						previewPlayer.stop();
						previewPlayer.reset();
						
						Log.i("MyLibrary", "audit onClick");
					}

				});
			}
			
			String strName = url.substring(url.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strName);
			mStreamingProgressDlg.show();
			
			// prepare() blocks until the stream is ready, so preparation and playback start run
			// off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						
						Log.i("MyLibrary", "strStreamUrl = " + strStreamUrl);
						previewPlayer.reset();
						previewPlayer.setDataSource(strStreamUrl);
						previewPlayer.prepare();
						previewPlayer.start();
						
						// The listener is attached after start(). On completion it closes the
						// dialog and resets the player for the next audit call.
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									
									Log.i("MyLibrary", "audit onCompletion called");
								} catch (Exception e) {
								}
							}
						});
					} catch (Exception e) {
						// Any failure in reset, setDataSource, prepare or start closes the dialog.
						// The player is left in whatever state the failure left it in.
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
			}).start();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK first walks the WebView history. Only when no earlier page remains does the default
		// BACK handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {
				// Both branches end in the default handler. A search launch only has bSearch
				// cleared on the way out.
				if (bSearch) {
					bSearch = false;
					return super.onKeyDown(keyCode, event);
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Asks for confirmation first. OK finishes the activity, and Cancel just closes the dialog.
	 */
	public void quitSystem() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
	
	public boolean removeThread(Thread t) {
		return false;
	}

	/**
	 * Entries are cast to MultiDownloadNew. Null entries and threads that have already ended are
	 * skipped, and the rest get stopRun.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		for (int iIndex = 0; iIndex < this.mThreadsList.size(); ++iIndex) {
			MultiDownloadNew tmpThread = (MultiDownloadNew) this.mThreadsList
					.get(iIndex);
			if ((tmpThread == null) || (!tmpThread.isAlive()))
				continue;
			tmpThread.stopRun();
		}
		// The list is emptied after the loop, so stopped downloads are no longer tracked.
		this.mThreadsList.clear();
		}
	}
	
	/**
	 * doInBackground only starts the threads and returns at once. The wait for completion happens
	 * in its tdDownload thread, not in this task's own worker.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * A plain int overload called directly by the polling thread, not through publishProgress.
		 * It sends the percent as text, such as 40 to "40%", or dismisses the dialog once
		 * bIndownload is cleared.
		 */
		protected void onProgressUpdate(int percent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {	
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = percent + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {

			// Set before the downloader starts, so the polling loop and the SHOW_DIALOG handling
			// treat the download as active.
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			final int threadnum = Integer
					.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					threadnum, (String) params[0],
					(String) params[1], bookFolderTMP);
			// Registered under the list lock so the cancel button and onDestroy can stop it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }

			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// Polls every 200 ms until the downloader reports 100 or bIndownload is cleared, then
			// posts one result message.
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long lStart = new Date().getTime();
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							// What -1 falls to the handler's default case. The loop keeps polling
							// after an interrupt.
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}

					Message msg = new Message();
					// Success needs both 100 percent and a download that is still active.
					// NOTIFY_DATA carries the destination path, and any other outcome posts -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						msg.what = MyHandler.NOTIFY_DATA;
						msg.obj = strObj;

					} else {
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
	
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	 /**
	  * Codes handled here are 1 (download done), -2 (failed or cancelled), 6 and 7 (show or
	  * dismiss the progress dialog) and 20 (reopen the options menu). Any other code is ignored.
	  */
	 class MyHandler extends Handler{
		 private static final int NOTIFY_DATA               = 1;
		 private static final int SHOW_PROGRESSBAR          = 2;
		 private static final int DISMISS_PROGRESSBAR       = 3;
		 private static final int SHOW_DOWNLOAD_PERCENT = 4;
		 private static final int SHOW_DIALOG = 6;
		 private static final int DISMISS_DIALOG = 7;
		 private static final int SHOW_MSG = 8;

		 private static final String INFO                   = "info";
		 
		 private void dismissMyDialog(){
			 this.sendEmptyMessage(DISMISS_DIALOG);
		 }
		 private void showMyDialog(){
			 
			 this.sendEmptyMessage(SHOW_DIALOG);
		 }
		 
		 private void notifyDataSetChanged(){
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}
		 
		@Override
		public void handleMessage(Message msg) {
			Log.i("MyLibrary", "paramMessage.what: " + msg.what);
			switch (msg.what) {
			// Closes the progress dialog, shows a toast at the bottom, and opens the options menu
			// for strMP3File.
			case NOTIFY_DATA:
				{
					if( dialog != null ){
						dialog.dismiss();

						Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
				        toast.setGravity(Gravity.BOTTOM, 0, 0);
				        toast.show();
				        
						DownloadFinished();
					}
				}
				break;
			case -2:
				{
					dialog.dismiss();
				}
				break;
				
			case SHOW_DIALOG:
				{
					Log.i("MyLibrary", " show called 1 ");
					if (dialog != null && bIndownload) {
						String percent = (String) msg.obj;
						// Messages sent by sendEmptyMessage carry no obj, so the text falls back
						// to "0%".
						if (percent == null) {
							percent = "0%";
						}
						Log.i("MyLibrary", " show called 2 ");
						dialog.setMessage("Loading " + percent);
						dialog.show();
					}
					
				}
				break;
			case DISMISS_DIALOG:
				{
					Log.i("MyLibrary", " dismiss called 1 ");
					if (dialog != null) { 		    				 
						Log.i("MyLibrary", " dismiss called 2");
						dialog.dismiss();
					}
					
				}
				break;
			// Sent by the preview dialog's Stop button as well as by playback completion.
			case 20:
				{
					DownloadFinished();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		 
	 }
	/**
	 * A Handler built with no arguments binds to the looper of the constructing thread, the UI
	 * thread, so handleMessage runs there even when worker threads post to it.
	 */
	private MyHandler myHandler = new MyHandler();
	private String mStrPath = DefUtils.strRingPath;
	
	/**
	 * Asks the media scanner to index the file, then offers a menu titled with the file name.
	 */
	public void DownloadFinished(){
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))) );
		// The title drops every underscore from the local name. For example, x_12345.mp3 is shown
		// as x12345.mp3.
		String strFile = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
		strFile = strFile.replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strFile);
			builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item indexes follow set_ring_option: 0 ring type picker, 1 assign to a
					// contact, 2 delete, 3 local preview.
					switch (which) {
					case 0:
						// show the ring type picker
						onCreateDialog(1).show();
						
						break;
					case 1:
						Log.i("MyLibrary", "MyLibrary.this.strMP3File = " + strMP3File);
						assingToContact(strMP3File);
						break;
					case 2:
						confirmDelete();
						break;
					case 3:
						
						// Built once and reused. Only the title is refreshed on later previews.
						if( mStreamingProgressDlgPrev == null ){
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
							String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
							strTitle = strTitle.replaceAll("_", "");
							mStreamingProgressDlgPrev.setTitle(strTitle);
							mStreamingProgressDlgPrev.setIndeterminate(true);
							mStreamingProgressDlgPrev.setCancelable(true);
							mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									previewPlayerPrev.stop();
									previewPlayerPrev.reset();
									
									Message msg = new Message();
									msg.what = 20;
									myHandler.sendMessageDelayed(msg, 0);
								}

							});
						}
						
						String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
						strTitle = strTitle.replaceAll("_", "");
						mStreamingProgressDlgPrev.setTitle(strTitle);
						
						mStreamingProgressDlgPrev.show();
						
						// Preparation and playback start run off the UI thread. A failure only
						// closes the preview dialog.
						new Thread(new Runnable() {
							public void run() {
								try {						
									previewPlayerPrev.reset();
									previewPlayerPrev.setDataSource(strMP3File);
									previewPlayerPrev.prepare();
									previewPlayerPrev.start();
									
									previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(MediaPlayer mp) {
											try {
												mStreamingProgressDlgPrev.dismiss();
												previewPlayerPrev.reset(); 
												
												// Reopen the options dialog once playback ends
												Message msg = new Message();
												msg.what = 20;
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
					return;
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

	}
	
    /**
     * Only id 1 yields a dialog, and any other id returns null. DownloadFinished calls this
     * directly, so each call builds a new dialog.
     */
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog dialog = null;
      
        switch( id ) {
        	case 1:
     			{
     				// Reset to 0 to match the item checked initially, so OK without a tap means
     				// ringtone.
     				miSetType = 0;
     				AlertDialog.Builder builderAboutUs = new AlertDialog.Builder(this)
     					.setIcon(android.R.drawable.ic_dialog_alert)
     					.setTitle(R.string.ring_picker_title);
     				builderAboutUs.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() { 
     					public void onClick(DialogInterface dialog, int which) {
     						miSetType = which;
     					}
     				}).
     				setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
     					public void onClick(DialogInterface dialog, int whichButton) {
     						
     						// Each case copies the file with a type code (1 ringtone, 2
     						// notification, 4 alarm) and registers the copy in MediaStore flagged
     						// for that use. It then makes the new row the system default for that
     						// type.
     						switch( miSetType ){
     						case 0: //ringtone
     							{
     								
     								File srcFile = new File(strMP3File);
     								
     								// A missing file shows the failure toast and leaves the
     								// current default unchanged.
     								if( !srcFile.isFile() || !srcFile.exists() ){
     									Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
     									break;
     								}
     								
     								// All later MediaStore work uses the copy's path; the title
     								// and size still come from the original file.
     								String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this, srcFile, 1);	
     								
     								ContentValues content = new ContentValues();
     								content.put(MediaStore.MediaColumns.DATA, strDest);
     								content.put(MediaStore.MediaColumns.TITLE, srcFile.getName());
     						
     								content.put(MediaStore.MediaColumns.SIZE, srcFile.length());
     								content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
     								content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
     								content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
     								content.put(MediaStore.Audio.Media.IS_ALARM, false);
     								content.put(MediaStore.Audio.Media.IS_MUSIC, false);
     								
     								Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
     								// Removing any row for the same path before inserting stops
     								// repeated choices from adding duplicate entries.
     								getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strDest });
     								
     								Uri resolvedUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
     								Uri uri = getContentResolver().insert(resolvedUri, content);
     								RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, uri );
     								Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
     							}
     							break;
     						case 1: //notification
     							{
     								File srcFile = new File(strMP3File);
     								
     								if( !srcFile.isFile() || !srcFile.exists() ){
     									Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
     									break;
     								}
     								
     								String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), srcFile, 2);
     								
     								ContentValues content = new ContentValues();
     								content.put(MediaStore.MediaColumns.DATA, strDest);
     								content.put(MediaStore.MediaColumns.TITLE, srcFile.getName());
     						
     								content.put(MediaStore.MediaColumns.SIZE, srcFile.length());
     								content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
     								content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
     								content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
     								content.put(MediaStore.Audio.Media.IS_ALARM, false);
     								content.put(MediaStore.Audio.Media.IS_MUSIC, false);
     								
     								Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
     								getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strDest });
     								
     								Uri resolvedUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
     								Uri uri = getContentResolver().insert(resolvedUri, content);
     								RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, uri );
     								
     								Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
     							}
     							break;
     						case 2: //alarm
     							{
     								
     								File srcFile = new File(strMP3File);
     								
     								if( !srcFile.isFile() || !srcFile.exists() ){
     									Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
     									break;
     								}
     								
     								String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), srcFile, 4);
     								
     								ContentValues content = new ContentValues();
     								content.put(MediaStore.MediaColumns.DATA, strDest);
     								content.put(MediaStore.MediaColumns.TITLE, srcFile.getName());
     						
     								content.put(MediaStore.MediaColumns.SIZE, srcFile.length());
     								content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
     								content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
     								content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
     								content.put(MediaStore.Audio.Media.IS_ALARM, true);
     								content.put(MediaStore.Audio.Media.IS_MUSIC, false);
     								
     								Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
     								getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strDest });
     								
     								Uri resolvedUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
     								Uri uri = getContentResolver().insert(resolvedUri, content);
     								RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, uri );
     								
     								Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
     							}
     							break;
     						default:
     							break;
     						}		
     						
     					}
     				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
     					public void onClick(DialogInterface dialog, int whichButton) {
     						
     					}
     				});
     				dialog = builderAboutUs.create();
     			}
     			break;
         }
         
         return dialog;

	}
    private void confirmDelete() {
    		final DialogInterface.OnClickListener listenerNothing = new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {
    			}
    		};

    		final DialogInterface.OnClickListener listenerDelete = new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {
    				try {
    					String strPath = strMP3File;
    					
    						// An empty path skips deletion without any toast.
    						if( strPath.length() > 0 ){
	    						File media = new File(strPath);
	    						
	    						try {
	        						if( media.isFile() && media.exists() ){
	        						    media.delete();
	        							Toast.makeText(RingLibrary.this, R.string.msg_del_success, 1000).show();
	        						}else{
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
    		};

    		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
    				.setTitle(R.string.title_notice)
    				.setMessage(R.string.msg_del);
    		builder.setPositiveButton(R.string.btn_yes, listenerDelete);
    		builder.setNegativeButton(R.string.btn_cancel, listenerNothing);
    		builder.setCancelable(true).show();
    	
    }
    private void handleIntent(Intent intent){
    	String strAction = intent.getAction();
    	
    	if( "android.intent.action.SEARCH".equals(strAction) ){
    		intent.getStringExtra(SearchManager.QUERY);
    		
    		Message msg = new Message();
    		msg.what = 11;
    		myHandler.sendMessageDelayed(msg, 0);
    	}
    	
    }
    
    

   	/**
   	 * Opens the search bar with "search" prefilled and selected, so typing replaces it, as an
   	 * in-app search rather than a global one.
   	 */
   	public boolean onSearchRequested() {
   		startSearch("search", true, null, false);
   		return true;
   	}    
   	@Override
   	protected void onNewIntent(Intent intent) {
   		Log.i("MyLibrary", "MyLibrary.onNewIntent invoked!");
   		// setIntent makes later getIntent calls return the new search intent instead of the one
   		// that launched the activity.
   		setIntent(intent);
   		
   		handleIntent(intent);
   	}
   	
   	/**
   	 * ChooseContactActivity receives a MediaStore audio URI as intent data and writes it as the
   	 * chosen contact's ringtone.
   	 */
   	public void assingToContact(String strFileInput) {

   		// Look for an existing media entry whose path ends with this file
   		Cursor cursor = getContentResolver().query(
   				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
   				null,
   				MediaStore.Audio.AudioColumns.DATA + " like ?",
   				new String[] { "%" + strFileInput },
   				null);
   		String strFile = strFileInput;
   		Log.i("MyLibrary", "strFile = " + strFile);
   		// The LIKE pattern has a leading %, so it matches any row whose path ends with this file
   		// path. The first match's first column is used as its id.
   		if (cursor.getCount() > 0) {
   			cursor.moveToFirst();
   			int soundId = cursor.getInt(0);
   			cursor.close();
   			Uri soundUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + soundId);
   			Intent intent = new Intent();
   			intent.setData(soundUri);
   			intent.setClass(RingLibrary.this, ChooseContactActivity.class);
   			startActivity(intent);
   		} else {
   			cursor.close();
   			// With no existing row, the file is registered as a ringtone entry and the URI
   			// returned by insert is passed on instead.
   			File file = new File(strFile);
   			if (file.exists()) {
   				ContentValues content = new ContentValues();
   				content.put(MediaStore.MediaColumns.DATA,
   						file.getAbsolutePath());
   				content.put(MediaStore.MediaColumns.TITLE,
   						file.getName());
   				content.put(MediaStore.MediaColumns.SIZE,
   						file.length());
   				content.put(MediaStore.MediaColumns.MIME_TYPE,
   						"audio/mp3");
   				content.put(MediaStore.Audio.Media.IS_ALARM,
   						false);
   				content.put(MediaStore.Audio.Media.IS_NOTIFICATION,
   						false);
   				content.put(MediaStore.Audio.Media.IS_RINGTONE,
   						true);
   				content.put(MediaStore.Audio.Media.IS_MUSIC,
   						false);

   				Uri newUri = MediaStore.Audio.Media
   						.getContentUriForPath(file.getAbsolutePath());
   				String strPath = file.getAbsolutePath();
   				getContentResolver().delete(
   						newUri,
   						MediaStore.MediaColumns.DATA + "=?",
   						new String[] { strPath });

   				// The row for the same path is deleted just before this insert, so repeated
   				// assignments do not stack duplicates.
   				Uri uri = getContentResolver().insert(newUri, content);
   				Intent intent = new Intent();
   				intent.setData(uri);
   				intent.setClass(this, ChooseContactActivity.class);
   				startActivity(intent);
   			} else {
   				// A path that no longer exists on disk only shows an error toast, and no contact
   				// screen opens.
   				Toast.makeText(this, "error", 1000)
   						.show();
   				Log.i("MyLibrary", "error");
   			}
   		}
   	}
}
