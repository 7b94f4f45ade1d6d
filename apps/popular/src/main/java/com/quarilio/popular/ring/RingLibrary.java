/*
 * Hosts the remote ringtone site in a WebView, and the page calls back through DemoJSInterface,
 * either to stream a preview with audit or to fetch a file with download. A download runs in
 * MultiDownloadNew threads while a polling thread posts progress and the result to MyHandler,
 * which owns the progress dialog on the main thread. On success DownloadFinished offers to set the
 * file as ringtone, notification or alarm, assign it to a contact, delete it, or play it locally.
 * strMP3File carries the chosen file between these steps, and bIndownload lets cancel stop both
 * the download and the polling.
 */
package com.quarilio.popular.ring;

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

import com.quarilio.popular.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {

	private static final String TAG = "MyLibrary";
	private WebView mWebView;
	// Download thread
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set by the download task and cleared by cancel and onDestroy. It is volatile because the
	 * polling thread reads it to stop waiting and to choose between success and dismissal.
	 */
	private volatile boolean bIndownload = false;
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	/**
	 * Local path of the ringtone last requested through download(). Every option in
	 * DownloadFinished and the set, delete and preview dialogs act on this one path, so a new
	 * download changes what any later choice works on.
	 */
	private String strMP3File;
	/**
	 * Index picked in the ring type list: 0 ringtone, 1 notification, 2 alarm, matching the cases
	 * of the positive button in onCreateDialog.
	 */
	private int miSetType = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_library);
		
		// One progress dialog serves every download. Its cancel button clears the flag first, so
		// the polling thread ends its loop, then stops the download threads.
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bIndownload = false;
				stopAllThreads();
			}
		});

		Intent intent = getIntent();
		String action = intent.getAction();
		String query = null;
		if (Intent.ACTION_SEARCH.equals(action)) {
			// handles a search query.
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		
		webloaddlg = new ProgressDialog(this);
		
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		// Enable Java Script
		webSettings.setJavaScriptEnabled(true);
		// Do not remember passwords or form data
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true); 
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		
		// A search intent skips the start page and closes the loading dialog at once. Otherwise
		// the site's index for this package is loaded and onPageFinished closes the dialog.
		if (query != null){
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" +
					this.getPackageName() + "/index1.html");			
		}
		mWebView.setWebViewClient(new WebViewClient() {
			// Links of the own site stay in this WebView, all others open in an external viewer
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String strWeb = "http://www.tonesite.example";
				if (!"http".equals(Uri.parse(url).getScheme()) || !Uri.parse(strWeb).getHost().equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else {
					System.out.println(url);
					// WebView loads the page to the current page
					view.loadUrl(url);
				}
				// Return true indicates that the operation overrides the click event on the page so that the WebView
				// Get events. Otherwise the default behavior is to call the system's browser.
				return true;
			}

	        // Hide the loading dialog once the page is loaded
	         public void onPageFinished(WebView view, String url) {	        	 
	        	 webloaddlg.dismiss();
	             super.onPageFinished(view, url);
	         }
		});

		DemoJSInterface demoInterface = new DemoJSInterface();
		// The page reaches audit and download through the object named apkshare.
		mWebView.addJavascriptInterface(demoInterface, "apkshare");		
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		stopAllThreads();
		// Both players are fields created with the activity and are released only here.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);

		// Id 5 is handled in onOptionsItemSelected to open search, so both places must change
		// together.
		menu.add(0, 5, 0, R.string.search_edit_box)
		    .setIcon(R.drawable.search);
		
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
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" +
					this.getPackageName() + "/index1.html");
			break;
		case 5:
			this.onSearchRequested();
			break;
		}
		return true;
	}
		
	public boolean removeThread(Thread ThreadTmp) {
		return false;
	}

	// stop all download threads
	public void stopAllThreads() {
		// Locked because doInBackground adds to the list on a worker thread. Each entry is cast to
		// MultiDownloadNew, so the list must hold only those.
		synchronized (mThreadsList) {
		for (int i = 0; i < mThreadsList.size(); i++) {
			MultiDownloadNew DownT = (MultiDownloadNew) mThreadsList.get(i);
			if (DownT != null && DownT.isAlive()) {
				// Stop all download threads
				DownT.stopRun(); // Stop this download task
			}
		}
		// Cleared after stopping, so threads that had already finished are dropped too.
		mThreadsList.clear();
		}
	}


	public void DownloadFinished() {
		// Asks the media scanner to index the new file so MediaStore can list it.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// Keeps the last path segment and removes underscores, e.g. a file saved as song_12345.mp3
		// is titled song12345.mp3.
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_","");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(strTitle);
		builder.setItems(R.array.set_ring_option,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					// Cases follow the order of R.array.set_ring_option: 0 set type, 1 assign to a
					// contact, 2 delete, 3 local preview.
					switch (item) {
					case 0: //setRingTone
						// onCreateDialog is called directly rather than through showDialog, so
						// each choice builds a fresh dialog and resets miSetType.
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
						// The preview dialog is built once and reused, and only its title changes
						// per file.
						if (mStreamingProgressDlgPrev == null){
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(
									strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.setIndeterminate(true);
							mStreamingProgressDlgPrev.setCancelable(true);					
							mStreamingProgressDlgPrev.setButton(
									getString(R.string.btn_stop), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlgInterface, int which) {
											previewPlayerPrev.stop();
											previewPlayerPrev.reset();
											Message m = new Message();
											// Message 20 makes MyHandler reopen this options
											// dialog once the preview is stopped.
											m.what = 20;
											myHandler.sendMessageDelayed(m, 0);
										}
									});
						}
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(
								strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.show();
						// prepare() reads the file synchronously, so the player is driven from its
						// own thread, and the completion listener is attached only after start().
						Thread tdBrowser = new Thread(new Runnable() {
							public void run() {										
								try {
									previewPlayerPrev.reset();
									previewPlayerPrev.setDataSource(strMP3File);
									previewPlayerPrev.prepare();				
									previewPlayerPrev.start();
									previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										
										@Override
										public void onCompletion(MediaPlayer mp) {
											try{
												mStreamingProgressDlgPrev.dismiss();
												previewPlayerPrev.reset();												
												Message m = new Message();
												m.what = 20;
												// Completion also sends message 20, so the options
												// dialog comes back when playback ends.
												myHandler.sendMessageDelayed(m, 0);
											} catch (Exception ee){
											}
									}});
								} catch (Exception e) {
									mStreamingProgressDlgPrev.dismiss();
								}
							}
						});
						tdBrowser.start();										
						break;
					default:
						break;
					}
				}
			});
		AlertDialog alert = builder.create();		
		alert.show();		
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {

		AlertDialog dialog;
		AlertDialog.Builder builder;
		
		switch (id) {
		case 1:			
			// Set the default each time because we may not switch back to the same dialog.
			miSetType = 0;
			builder = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);
			
			builder.setSingleChoiceItems(R.array.ring_types, 
					// Set the default value to ringtone
					0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							miSetType = which;
						}
			});	
			
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (miSetType) {
							case 0:
								// Each case copies the file with copyMP3 for its type and
								// registers the returned path in MediaStore with only that type's
								// flag true. It then makes the new row the default for that type.
								// The three cases differ only in the type constant, the flags and
								// the toasts.
								File fSource = new File(strMP3File);
								if (fSource.isFile() && fSource.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this, fSource, RingtoneManager.TYPE_RINGTONE);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE, fSource.getName());
									values.put(MediaStore.MediaColumns.SIZE, fSource.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
									// Any row with the same path is deleted first, so the insert
									// leaves one entry and its URI is the one set as default.
									getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {strDest});							
					
									Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);							
			
									Uri uriSet = getContentResolver().insert(newUri, values);												
									RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, uriSet);
									Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
								} else {
									// Reached when the file is gone, e.g. removed with the delete
									// option while this path was still current.
									Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
								}								
								break;
							case 1:
								fSource = new File(strMP3File);
								if (fSource.isFile() && fSource.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this.getApplicationContext(), fSource, RingtoneManager.TYPE_NOTIFICATION);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE, fSource.getName());
									values.put(MediaStore.MediaColumns.SIZE, fSource.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
									getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {strDest});							
					
									Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);							
			
									Uri uriSet = getContentResolver().insert(newUri, values);												
									RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, uriSet);
									Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
								} else {
									Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
								}			
								break;
							case 2:
								fSource = new File(strMP3File);
								if (fSource.isFile() && fSource.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this.getApplicationContext(), fSource, RingtoneManager.TYPE_ALARM);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE, fSource.getName());
									values.put(MediaStore.MediaColumns.SIZE, fSource.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, true);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
									getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {strDest});							
					
									Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);							
			
									Uri uriSet = getContentResolver().insert(newUri, values);					
									RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, uriSet);
									Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success, 1000).show();
								} else {
									Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed, 1000).show();
								}			
								break;
							default:
								break;
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.title_notice)
			.setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							String books = strMP3File;
							// An empty path deletes nothing and shows no message.
							if (books.length() > 0) {
								File mp3 = new File(books);
								try {
									if (mp3.isFile() && mp3.exists()) {
										mp3.delete();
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
				})
				.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. Only when there is none does it leave search mode
		// and fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();// Back
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && bSearch) {
			bSearch = false;

			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks before finishing. Only the OK button finishes the activity, and cancel leaves it open.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.title_notice))
		.setMessage(getResources().getString(R.string.txt_quit_body))
		.setIcon(R.drawable.icon)
		.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finish();// End this activity
					}
				})
		.setNegativeButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Cancel the button action event
					}
				}).show();
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so it uses that thread's looper
	 * and handleMessage can touch dialogs safely from posted messages.
	 */
	private Handler myHandler = new MyHandler();

	/**
	 * Message codes for MyHandler. It also handles -2, for a download that stopped below 100
	 * percent, and 20, to show the options dialog again.
	 */
	private static final int NOTIFY_DATA = 1;
	private static final int SHOW_PROGRESSBAR = 2;
	private static final int DISMISS_PROGRESSBAR = 3;
	private static final int SHOW_DOWNLOAD_PERCENT = 4;
	private static final int SHOW_DIALOG = 6;
	private static final int DISMISS_DIALOG = 7;
	private static final int SHOW_MSG = 8;
	private static final String INFO = "info";
	
	class MyHandler extends Handler {
		
		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
		
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			case NOTIFY_DATA:
				// Sent by the polling thread when the download reached 100 percent without cancel.
				// It closes the progress dialog and opens the options for the new file.
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			case -2:
				dialog.dismiss();
				break;
			case SHOW_DIALOG:
				Log.i(TAG, " show called 1 ");
				// Shown only while a download runs, so progress that arrives after cancel does not
				// reopen it. A message without text, like the empty one doInBackground sends,
				// shows 0%.
				if (dialog != null && bIndownload) {
					String strMsg = (String) msg.obj;
					if (strMsg == null) {
						strMsg = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + strMsg);					
					dialog.show();
				}
				break;
			case 20: {
				// Show the options dialog again
				DownloadFinished();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Methods called from the web page
	 */
	class DemoJSInterface {
		/**
		 * Streams the given URL straight into previewPlayer. The last path segment of the URL
		 * becomes the dialog title.
		 */
		public void audit(String url) {
			Log.i(TAG,"-----audit---------------------- " + url);
			final String strStreamFile = url;
			
			// Built once and reused, and its stop button halts and resets the streaming player.
			if (mStreamingProgressDlg == null){
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);		

				mStreamingProgressDlg.setButton(
						getString(R.string.btn_stop), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlgInterface, int which) {
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});
			}
			String strFileName = url.substring(url.lastIndexOf('/') + 1) ;
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			// Stream and play the ringtone in a separate thread
			Thread tdBrowser = new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strStreamFile = " + strStreamFile);
						// reset() clears any earlier source so setDataSource accepts the new URL
						// even if a preview was playing.
						previewPlayer.reset();
						previewPlayer.setDataSource(strStreamFile);
						previewPlayer.prepare();				
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								try{
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									Log.i(TAG, "audit onCompletion called");
								} catch (Exception ee){
								}
								
							}
						
						});
					} catch (Exception e) {
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
			});
			tdBrowser.start();
		}

		public void download(String url) {
			// Called when the download button on the page is clicked; starts downloading the resource
			QueryImgTask task = new QueryImgTask();
			Object[] params = new Object[3];
			params[0] = url;
			
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String strMP3Local = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
			String strUrl = url.substring(0, url.lastIndexOf('/'));
			String strName = url.substring(url.lastIndexOf('/') + 1);
			
			// Every dot in the name gets an underscore and the hash of the URL's folder in front
			// of it. For example .../ring/song.mp3 whose folder hashes to 12345 becomes
			// song_12345.mp3 in this version's ring folder, so the same URL always maps to the
			// same local file.
			strMP3Local = strMP3Local + strName.replace(".", "_" + strUrl.hashCode()+ ".");
			
			strMP3File = strMP3Local;
			// A file already fetched from the same URL is not downloaded again, and the options
			// dialog opens at once.
			if (FileUtil.fileExist(strMP3File)){
				DownloadFinished();
				return;
			}
			
			params[1] = strMP3Local;
			// The thread count travels as a string in params[2] and is parsed back in
			// doInBackground.
			int iThreadnum = 3;
			params[2] = String.valueOf(iThreadnum);
			Message m = new Message();
			m.what = SHOW_DIALOG;
			m.obj = "0%";
			// Handled only if bIndownload is already true at that moment. doInBackground sends
			// another SHOW_DIALOG after setting the flag.
			myHandler.sendMessageDelayed(m, 0);
			task.execute(params);			
		}
	}
	
	
	/**
	 * Downloads a ringtone with several threads and reports the progress
	 */
	
	class QueryImgTask extends AsyncTask {	
		/**
		 * Not the AsyncTask callback, since its parameter is a single int. The polling thread
		 * calls it directly every 200 ms, and it posts the percentage to myHandler, e.g. 40 shows
		 * Loading 40%.
		 */
		protected void onProgressUpdate(int progress) {
			// Show the download percentage in the dialog
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = SHOW_DIALOG;
				m.obj = progress + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Download resources for local
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			// Parameter layout: 0 the remote URL, 1 the local target path, 2 the thread count.
			int Threadcount = Integer.parseInt((String) params[2]);			
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(Threadcount,			
					(String) params[0],
					(String) params[1], 
					bookFolderTMP);

			// Registered before start, so a cancel that arrives right away can still stop it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendEmptyMessage(SHOW_DIALOG);
			
			// doInBackground returns at once. This thread waits for the download instead, so the
			// task itself never waits or publishes progress.
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					new Date().getTime();
		
					// The loop ends either at 100 percent or when cancel clears the flag. A
					// download stuck at 40 percent is polled until it is cancelled.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try
						{
							Thread.sleep(200); // wait a while before reporting to the main thread
							// Display the percentage
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);	
						}
					}
					
					Message m = new Message();
					// Success needs both 100 percent and no cancel. Anything else sends -2 so the
					// dialog closes.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = NOTIFY_DATA;
						m.obj  = strObj;						
					} else {
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);					
				}
			});
			tdDownload.start();
			
			return true;
		}
	}
	
	private String mStrPath = DefUtils.strRingPath;
	private boolean bSearch = false;
	@Override
	public boolean onSearchRequested() {
		// Opens the search box with the initial text search selected, and the query comes back
		// through onNewIntent.
		startSearch("search", true, (Bundle)null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {		
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// The official way
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			intent.getStringExtra(SearchManager.QUERY);
			Message m = new Message();
			m.what = 11;
			myHandler.sendMessageDelayed(m, 0);
		}
	}
	
	public void assingToContact(final String strFileInput) {
		   
	        // LIKE with a leading wildcard matches media rows whose path ends with the given path.
	        Cursor mCursor = getContentResolver().query(
	          MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	          null,
	          MediaStore.MediaColumns.DATA + " like ?",
	          new String[] {'%' + strFileInput},
	          null);	       
	
	        Log.i(TAG, "strFile = " + strFileInput);					
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();						
				// The projection is null, so column 0 of the first match is read as its row id and
				// appended to the media URI.
				int id = mCursor.getInt(0);				
				mCursor.close();
				
				Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);				
				Intent settone_intent = new Intent();
				
				settone_intent.setData(uri);
				settone_intent.setClass(this, ChooseContactActivity.class);
	            startActivity(settone_intent);				
			} else {			
				// With no matching row, the file is registered here as a ringtone, replacing any
				// row with the same path. The inserted row's URI is then passed to
				// ChooseContactActivity.
				mCursor.close();
				File fp = new File(strFileInput);						
				if (fp.exists()) {
					ContentValues values = new ContentValues();
			       	
			       	values.put(MediaStore.MediaColumns.DATA, fp.getAbsolutePath());
			        values.put(MediaStore.MediaColumns.TITLE, fp.getName());
			        values.put(MediaStore.MediaColumns.SIZE, fp.length());
			        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			        values.put(MediaStore.Audio.Media.IS_ALARM, false);
			        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
					Uri uri = MediaStore.Audio.Media.getContentUriForPath(fp.getAbsolutePath());
	
					String strPath = fp.getAbsolutePath();
					getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {strPath});
	
					Uri newUri = getContentResolver().insert(uri, values);
						
					Intent settone_intent = new Intent();
					settone_intent.setData(newUri);
					
					settone_intent.setClass(this, ChooseContactActivity.class);
		            startActivity(settone_intent);	
				} else {				
					// Shown when the path exists neither in MediaStore nor on disk, so nothing can
					// be assigned.
					Toast.makeText(this, "error", 1000).show();
					Log.i(TAG, "error");
				}
			}
	}
	
	// To play
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
}
