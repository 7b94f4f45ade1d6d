/*
 * Shows a remote ringtone catalog in a WebView and acts on the ringtones chosen there. The page
 * calls the apkshare bridge: audit streams a preview, and download fetches the file with a
 * multi-thread downloader into a per-version folder. Progress and results pass from worker threads
 * to the main thread as MyHandler messages, gated by the volatile bIndownload flag, which cancel
 * and onDestroy clear. Once a file is local, DownloadFinished offers to set it as the default
 * sound, assign it to a contact, delete it or play it. strMP3File holds the current URL or path
 * and is shared by every step.
 */
package com.quarilio.Tattoo.ring;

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

import com.quarilio.Tattoo.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	/**
	 * Download progress dialog. Its cancel button stops the downloads, and MyHandler updates its
	 * text.
	 */
	private ProgressDialog dialog;
	private static final String TAG = "MyLibrary";
	/**
	 * Holds the downloader threads started by QueryImgTask. Adds and stopAllThreads both lock on
	 * the list, because they run on different threads.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the polling thread reads it while the main thread clears it on cancel or
	 * destroy.
	 */
	private volatile boolean bIndownload = false;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
	private String strMP3File;
	/**
	 * Two players keep the streamed page preview and the local-file preview apart; onDestroy
	 * releases both.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlg,mStreamingProgressDlgPrev;

	private WebView mWebView;
	private ProgressDialog webloaddlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_library);

		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Clearing the flag ends the polling loop in QueryImgTask, which then
						// reports -2; stopAllThreads stops the downloaders themselves.
						bIndownload = false;
						stopAllThreads();
					}
				});

		Intent objIntent = getIntent();
		String query = null;
		if (Intent.ACTION_SEARCH.equals(objIntent.getAction())) {
			query = objIntent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);

		mWebView = (WebView) findViewById(R.id.mylibraryweb);

		WebSettings webSettings = mWebView.getSettings();
		// JavaScript must be on for the page to call the apkshare bridge added below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		// In search mode no page is loaded, so the loading dialog is dismissed at once instead of
		// in onPageFinished.
		if (query != null) { // search
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
			mWebView.loadUrl("http://www.ringsite.example/ringtone/" + getPackageName() +"/index1.html");
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links outside the site are handed to an external viewer
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringsite.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}

				// Both branches return true, so the WebView never follows a link on its own;
				// in-site links are loaded explicitly above.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});
		DemoJSInterface jsInterface = new DemoJSInterface();
		// The page reaches the public methods of DemoJSInterface through the JavaScript name
		// apkshare.
		mWebView.addJavascriptInterface(jsInterface,
				"apkshare");
	}

	@Override
	protected void onDestroy() {
		// Downloads are stopped before the players are released; the cleared flag also ends any
		// polling loop.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.apk_menu, menu);
		
		// onOptionsItemSelected matches item id 5 to open the search box.
		menu.add(0, 5 , 0, R.string.search_edit_box).setIcon(R.drawable.search);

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
				// Home loads the same start page as onCreate.
				mWebView.loadUrl("http://www.ringsite.example/ringtone/" + getPackageName() +"/index1.html");
				break;
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back first walks the WebView history. Only when that history is empty does the key
			// reach the default handling, which closes the activity.
			if(mWebView.canGoBack()){
				mWebView.goBack();
				return true;
			} else if (bSearch) {
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	/**
	 * The page calls these methods through the apkshare name, and the WebView runs them off the
	 * main thread.
	 */
	class DemoJSInterface {
		
		public void audit(String url) {
			Log.i(TAG, "-----audit---------------------- " + url);
			// Stores the stream URL in the shared strMP3File, which the player thread reads.
			strMP3File = url;
			
			// The dialog is built once and reused; only its title changes per call.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				
				mStreamingProgressDlg.setIndeterminate(true);
				
				mStreamingProgressDlg.setCancelable(true);
				
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stop halts the stream and resets the player, so the next audit can call
						// setDataSource again.
						previewPlayer.stop();
						previewPlayer.reset();
						Log.i(TAG, "audit onClick");
					}
				});
			}
			
			// For a URL ending in "/tones/bell.mp3", the title becomes "bell.mp3".
			String fileNameFull = url.substring(url.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(fileNameFull);
			mStreamingProgressDlg.show();
			
			// prepare() on a network source blocks until enough data is buffered, so it runs on
			// its own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File );
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();
						// The listener is set after start. On completion it closes the dialog and
						// resets the player for reuse.
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
									Log.i(TAG, "audit onCompletion called");
								} catch(Exception e) { }
							}
						});
					} catch (Exception e) {
						// A failure in reset, setDataSource, prepare or start only closes the
						// dialog.
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
			}).start();
		}

		public void download(String url) {
			// Passed as params[2] and parsed back into the first argument of MultiDownloadNew.
			int iThreadnum = 3;
			QueryImgTask task = new QueryImgTask();
			// Local save path: files go into a per-app-version folder under the ring path
			
			// 当前版本
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String destPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
			
			// directory part of the URL
			String tmp = url.substring(0,url.lastIndexOf('/'));
			// file name part of the URL
			String fileNameFull = url.substring(url.lastIndexOf('/') + 1);
			// insert the hash of the URL directory before each '.' of the file name
			destPath += fileNameFull.replace(".", "_" + tmp.hashCode() + ".");
			
			strMP3File = destPath;
			// An existing file skips the download and goes straight to the options dialog.
			if (FileUtil.fileExist(strMP3File)) {
				DownloadFinished();
			} else {
				// SHOW_DIALOG is ignored while bIndownload is false, so this first 0% message
				// shows the dialog only if doInBackground has already set the flag.
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0L);
				// The parameters are the URL, the destination path and the thread count as a
				// string.
				task.execute(new String[] { url, destPath,
						String.valueOf(iThreadnum) });
			}
		}
	}

	@SuppressWarnings("hiding")
	class QueryImgTask extends AsyncTask {

		/**
		 * This is not the AsyncTask override, which takes varargs. The polling thread calls it
		 * directly; it forwards the percentage as SHOW_DIALOG text, or dismisses the dialog once
		 * the flag is cleared.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = iPercent + "%";
				myHandler.sendMessageDelayed(msg, 0L);
			}
		}

		/**
		 * 耗时操作.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// Set here on the background thread; the cancel button and onDestroy clear it.
			bIndownload = true;
			// Temporary folder handed to the downloader along with the final path.
			String bookFolderTMP = DefUtils.strRingTemp;
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) params[1];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0],
					(String) params[1], bookFolderTMP);
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// doInBackground returns right after starting this thread, so the task ends long
			// before the download does; this thread tracks the download instead.
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					Date date = new Date();
					long startTime = date.getTime();
					Message msg;
					// Polls every 200 ms until the downloader reports 100 or the flag is cleared;
					// at 40% it posts "40%" each time.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200L);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							msg = new Message();
							// MyHandler has no case for -1, so an interrupt is only logged and the
							// loop goes on.
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}
					msg = new Message();
					// Only a finished download that is still wanted sends NOTIFY_DATA with the
					// saved path; otherwise -2 closes the dialog.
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
	
	/**
	 * Created together with the activity on the main thread, so handleMessage runs there.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 0x01;
		private static final int SHOW_PROGRESSBAR = 0x02;
		private static final int DISMISS_PROGRESSBAR = 0x03;
		private static final int SHOW_DOWNLOAD_PERCENT = 0x04;
		private static final int SHOW_DIALOG = 0x06;
		private static final int DISMISS_DIALOG = 0x07;
		private static final int SHOW_MSG = 0x08;

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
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
			// -2 means the download was stopped or did not reach 100%.
			case -2:
				dialog.dismiss();
				break;
			case SHOW_DIALOG:
				Log.i(TAG, " show called 1 ");
				// Ignored when no download is running, so late progress messages after cancel do
				// not reopen the dialog. A message without text shows 0%.
				if (dialog != null && bIndownload) {
					String data = (String) msg.obj;
					if (data == null) {
						data = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + data);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			// A finished download closes the progress dialog, shows a toast and opens the options
			// dialog for strMP3File.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			// 20 is sent after a local preview stops or completes, and it reopens the options
			// dialog.
			case 20:
				DownloadFinished();
				break;
	
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	public boolean removeThread(Thread t) {
		return false;
	}

	/**
	 * Only live downloaders get stopRun. The list is cleared either way, so a later cancel has
	 * nothing to stop.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		MultiDownloadNew downloadThread;
		for (int i = 0; i < mThreadsList.size(); i++) {
			downloadThread = (MultiDownloadNew) mThreadsList.get(i);
			if ((downloadThread != null) && (downloadThread.isAlive())) {
				(downloadThread).stopRun();
			}
		}
		mThreadsList.clear();
		}
	}
	
	/**
	 * Reached from the handler after a download, from download() when the file already exists, or
	 * after a preview ends; each time it acts on strMP3File.
	 */
	public void DownloadFinished() {
		// have the media scanner add the downloaded file
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// Removes every underscore, so "song_4711.mp3" shows as "song4711.mp3".
		String fileNameFull = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(fileNameFull);
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which indexes R.array.set_ring_option: 0 sets a default sound, 1 assigns to a
				// contact, 2 deletes, 3 previews.
				switch (which) {
				// onCreateDialog is called directly rather than through showDialog, so a new
				// dialog is built each time.
				case 0:
					/*
					 * 设为当前默认手机铃声
					 */
					onCreateDialog(1).show();
					break;
				case 1:
					/*
					 * 设为其他联系人的来电铃声
					 */
					Log.i(TAG, "MyLibrary.this.strMP3File = " + strMP3File);
					assingToContact(strMP3File);
					
					break;
				case 2:
					confirmDelete();
					break;
				case 3:
					// Preview Sound
					if (mStreamingProgressDlgPrev == null) {
						// Created once; later previews reuse it and only reset its title.
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
						
						mStreamingProgressDlgPrev.setIndeterminate(true);
						
						mStreamingProgressDlgPrev.setCancelable(true);
						
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stopping the preview sends 20, which reopens this options list.
								previewPlayerPrev.stop();
								previewPlayerPrev.reset();
								Message msg = new Message();
								msg.what = 20;
								myHandler.sendMessageDelayed(msg, 0L);
							}
							
						});
					}
					
					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
					mStreamingProgressDlgPrev.show();
					
					// Player set-up runs off the main thread, as in audit.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								previewPlayerPrev.reset();
								previewPlayerPrev.setDataSource(strMP3File);
								previewPlayerPrev.prepare();
								previewPlayerPrev.start();
								previewPlayerPrev
										.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

											@Override
											public void onCompletion(
													MediaPlayer mp) {
												try {
													mStreamingProgressDlgPrev.dismiss();
													previewPlayerPrev.reset();
													
													Message msg = new Message();
													msg.what = 20;
													myHandler.sendMessageDelayed(msg, 0L);
												} catch (Exception e) {

												}
											}
										});
							} catch (Exception e) {
								// A failed preview closes the dialog but does not reopen the
								// options list.
								mStreamingProgressDlgPrev.dismiss();
							}
						}
					}).start();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		// Only id 1 builds a dialog; any other id returns null.
		case 1:

			// Reset to 0 to match the item checked below, so pressing OK without a tap picks the
			// first type.
			miSetType = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);

			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							miSetType = which;
						}

					}).setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							// miSetType follows the order of R.array.ring_types: 0 ringtone, 1
							// notification, 2 alarm.
							switch (miSetType) {
							case 0:
								// Set As Default Ringtone							
								File objRingFile = new File(strMP3File);
								// A path that is not an existing regular file, such as a stream
								// URL, fails this check and shows the failure toast.
								if (objRingFile.isFile() && objRingFile.exists()) {
									// The path of the copy, not of the downloaded file, is what
									// MediaStore records below.
									String strSavePath = RingPreviewerActivity
										.copyMP3(RingLibrary.this, objRingFile, 1);
									ContentValues values = new ContentValues(); 
									values.put(MediaStore.MediaColumns.DATA, strSavePath); 

									values.put(MediaStore.MediaColumns.TITLE, objRingFile.getName()); 
									values.put(MediaStore.MediaColumns.SIZE, objRingFile.length()); 
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 
									values.put(MediaStore.Audio.Media.IS_RINGTONE, true); 
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false); 
									values.put(MediaStore.Audio.Media.IS_ALARM, false); 
									values.put(MediaStore.Audio.Media.IS_MUSIC, false); 
									
									// Any existing row for that path is deleted first, so the
									// insert below leaves one row for it.
									Uri delUri = MediaStore.Audio.Media.getContentUriForPath(strSavePath);
									getContentResolver().delete(delUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strSavePath });
									
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strSavePath); 
									Uri newUri = getContentResolver().insert(uri, values);

									// The URI of the new row, not the file path, becomes the
									// system default ringtone.
									RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE,
											newUri);
									Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success,
											1000).show();
								} else {
									Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed,
											1000).show();
								}
								break;
							case 1:
								// Set As Default Notification	
								File objNtyFile = new File(strMP3File);
								// Same steps as the ringtone case, with only the notification flag
								// true and TYPE_NOTIFICATION.
								if (objNtyFile.isFile() && objNtyFile.exists()) {
									String strSavePath = RingPreviewerActivity
											.copyMP3(RingLibrary.this
													.getApplicationContext(),
													objNtyFile, 2);

									ContentValues values = new ContentValues();
									values.put(
											MediaStore.MediaColumns.DATA,
											strSavePath);
									values.put(
											MediaStore.MediaColumns.TITLE,
											objNtyFile.getName());
									values.put(
											MediaStore.MediaColumns.SIZE,
											objNtyFile.length());
									values.put(
											MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(
											MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											true);
									values.put(
											MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(
											MediaStore.Audio.Media.IS_MUSIC,
											false);
									
									Uri delUri = MediaStore.Audio.Media.getContentUriForPath(strSavePath);
									getContentResolver().delete(delUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strSavePath });
									
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strSavePath);

									Uri newUri = getContentResolver().insert(
											uri, values);
									RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_NOTIFICATION,
													newUri);
									Toast.makeText(
											RingLibrary.this,
											R.string.tip_set_notification_success,
											1000).show();
								} else {
									Toast.makeText(
											RingLibrary.this,
											R.string.tip_set_notification_failed,
											1000).show();
								}
								break;
							case 2:
								// Set As Default Alarm	
								File objAlmFile = new File(strMP3File);
								// Same steps again for the alarm, with IS_ALARM true and
								// TYPE_ALARM.
								if (objAlmFile.isFile() && objAlmFile.exists()) {
									String strSavePath = RingPreviewerActivity
											.copyMP3(RingLibrary.this
													.getApplicationContext(),
													objAlmFile, 4);

									ContentValues values = new ContentValues();
									values.put(
											MediaStore.MediaColumns.DATA,
											strSavePath);
									values.put(
											MediaStore.MediaColumns.TITLE,
											objAlmFile.getName());
									values.put(
											MediaStore.MediaColumns.SIZE,
											objAlmFile.length());
									values.put(
											MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(
											MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(
											MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(
											MediaStore.Audio.Media.IS_ALARM,
											true);
									values.put(
											MediaStore.Audio.Media.IS_MUSIC,
											false);
									
									Uri delUri = MediaStore.Audio.Media.getContentUriForPath(strSavePath);
									getContentResolver().delete(delUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strSavePath });
									
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(strSavePath);

									Uri newUri = getContentResolver().insert(
											uri, values);
									RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_ALARM,
													newUri);
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_alarm_success,
											1000).show();
								} else {
									Toast.makeText(RingLibrary.this,
											R.string.tip_set_alarm_failed,
											1000).show();
								}
								break;
							default:
								break;
							}
						}

					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
						}
					});
			alert = builder.create();
			break;
		}
		return alert;
	}
	
	/**
	 * Index picked in the single-choice list. Its click listener writes it and the OK button reads
	 * it.
	 */
	private int miSetType = 0;
	
	/**
	 * True when a search intent opened the activity. Back clears it once the WebView has no
	 * history.
	 */
	private boolean bSearch = false;

	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(
						R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						try {
							String strDir = strMP3File;
							// An empty path is skipped without any toast.
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									// Deletes only a regular, existing file that
									// DefUtils.isInRingFolder accepts; anything else gets the
									// failure toast.
									if (file.isFile()
											&& file.exists() && DefUtils.isInRingFolder(file)) {
										file.delete();
										Toast toast = Toast.makeText(
												RingLibrary.this,
												R.string.msg_del_success,
												1000);
										toast.show();

									} else {
										Toast toast = Toast.makeText(
												RingLibrary.this,
												R.string.msg_del_fail, 1000);
										toast.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast toast = Toast.makeText(
											RingLibrary.this,
											R.string.msg_del_fail, 1000);
									toast.show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		builder.setCancelable(true);
		builder.show();
	}
	
	/**
	 * Handles later search intents. MyHandler has no case for message 11, so it is only logged.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.getStringExtra(SearchManager.QUERY);
			Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg, 0L);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		String str = "search";
		// The box opens prefilled with "search", selected so that typing replaces it; false keeps
		// the search local rather than global.
		startSearch(str, true, null, false);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls return this new intent instead of the launching
		// one.
		setIntent(intent);
		handleIntent(intent);
	}
	
	public void assingToContact(String strFileInput) {
        // LIKE with "%" + path matches rows whose DATA ends with the given path; a % or _ in the
        // path acts as a wildcard.
        Cursor cursor = getContentResolver().query(
        		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		null, 
        		MediaStore.MediaColumns.DATA + " like ?" ,
        		new String[]{"%"+ strFileInput}, 
        		null);
        
        Log.i(TAG, "strFile = " + strFileInput);
        
        // A match reuses the existing row: column 0 of the full projection is read as its id and
        // appended to the external audio URI.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            cursor.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			Intent intent = new Intent();
			intent.setData(uri);
			// ChooseContactActivity reads this URI from the intent data and stores it as the
			// ringtone of the chosen contact.
			intent.setClass(this,ChooseContactActivity.class);
			startActivity(intent);
        } else {
            // With no row yet, the file is registered as a ringtone after any row with the same
            // path is removed, and the new row's URI is passed on.
            cursor.close();
			File objAssignFile = new File(strFileInput);			
			if (objAssignFile.exists()) {
				ContentValues values = new ContentValues(); 
				values.put(MediaStore.MediaColumns.DATA, objAssignFile.getAbsolutePath()); 

				values.put(MediaStore.MediaColumns.TITLE, objAssignFile.getName()); 
				values.put(MediaStore.MediaColumns.SIZE, objAssignFile.length()); 
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3"); 
				values.put(MediaStore.Audio.Media.IS_ALARM, false); 
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false); 
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true); 
				values.put(MediaStore.Audio.Media.IS_MUSIC, false); 
				
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(objAssignFile.getAbsolutePath());
				String path = objAssignFile.getAbsolutePath();
				
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				
				Uri newUri = getContentResolver().insert(uri, values);
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(this,ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// A missing file gets a plain "error" toast and nothing else.
				Toast.makeText(this,"error",1000).show();
				Log.i(TAG, "error");
			}
        }
	}
}
