/*
 * Shows a remote ringtone catalogue in a WebView and exposes an object named "apkshare" whose
 * download and audit methods the page calls. download maps the remote URL to a local name in the
 * current version's ring folder. It then either reuses that file or starts a QueryImgTask, which
 * runs a MultiDownloadNew transfer plus a polling thread that reports through MyHandler. When the
 * file is ready, DownloadFinished offers to set it, assign it to a contact, delete it or play it.
 * strMP3File is the shared state: each download or audit call overwrites it, and every later
 * dialog action reads it.
 */
package com.quarilio.background1.ring;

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

import com.quarilio.background1.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {

	private WebView mWebView;
	private ProgressDialog dialog, mStreamingProgressDlg, mStreamingProgressDlgPrev;
	private ProgressDialog webloaddlg;

	/**
	 * Holds a local path when set by download and the remote URL as given when set by audit. The
	 * dialogs opened afterwards act on whichever value was set last.
	 */
	private String strMP3File;
	/**
	 * Index picked in the ring-type list of dialog 1: 0 ringtone, 1 notification, 2 alarm.
	 */
	private int miSetType = 0;
	private MediaPlayer previewPlayer;
	private MediaPlayer previewPlayerPrev;
	/**
	 * True when the activity was started with a search query, in which case no catalogue page is
	 * loaded.
	 */
	private boolean bSearch = false;
	/**
	 * Read once when the activity object is built, so it keeps whatever DefUtils.strRingPath held
	 * at that moment.
	 */
	private String mStrPath = DefUtils.strRingPath;

	private static final String TAG = "MyLibrary";

	// search intents delivered to the already running activity
	@Override
	protected void onNewIntent(Intent intent) {

		Log.i(TAG, TAG + ".onNewIntent invoked!");
		// setIntent makes later getIntent calls see this search intent instead of the one that
		// first started the activity.
		setIntent(intent);
		handleIntent(intent);   
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_library);

		// Two players, so the remote preview (audit) and the local preview (option 3 of
		// DownloadFinished) each keep their own state. Both are released in onDestroy.
		previewPlayer = new MediaPlayer();
		previewPlayerPrev = new MediaPlayer();

		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the flag ends the polling loop in QueryImgTask, and stopAllThreads
				// halts every listed download.
				bIndownload = false;
				stopAllThreads();
			}});

		Intent intent = getIntent(); 
		String queryString = null;
		String action = intent.getAction(); 
		if (Intent.ACTION_SEARCH.equals(action)) {
			// A search intent carries its text under SearchManager.QUERY. When it is present, the
			// page load below is skipped and the loading dialog is dismissed at once.
			queryString = intent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);

		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		if (queryString != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
		
			// The page path includes this package name, so each app built from this code asks for
			// its own catalogue page.
			mWebView.loadUrl("http://www.tonesource.example/ringtone/" + getPackageName() + "/index1.html");
		}
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only plain http links on the catalogue's own host stay in the WebView. Anything
				// else, https included, is handed to whatever app handles ACTION_VIEW. Returning
				// true in both branches stops the WebView's default load.
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tonesource.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page, later in-page navigations included.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface jif = new DemoJSInterface();
		// The page's scripts can then call apkshare.download(url) and apkshare.audit(url).
		mWebView.addJavascriptInterface(jif, "apkshare"); 
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared first so polling threads leave their loops. Downloads are then
		// stopped before both players are released.
		bIndownload = false;
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);

		// Item id 5 must match the case in onOptionsItemSelected that opens the search box.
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
			mWebView.loadUrl("http://www.tonesource.example/ringtone/" + getPackageName() + "/index1.html");
			break;
		case 5:
			onSearchRequested();
			break;
		}

		// Returns true for every item, whether a case matched or not.
		return true;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first. With no history left it clears bSearch and falls
		// to the default handling, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (mWebView.canGoBack()) {
				mWebView.goBack();	
				return true;
			} else if (bSearch){
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * strMP3File must be a local file path here, because the scan broadcast and every option act
	 * on it as a file.
	 */
	public void DownloadFinished() {
		// 扫描
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// The title drops every underscore. For example, …/version/2.0/song_12345.mp3 becomes
		// song12345.mp3.
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
		strTitle = strTitle.replaceAll("_", "");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle);
		// Item order follows R.array.set_ring_option: 0 opens the ring-type chooser, 1 assigns to
		// a contact, 2 asks to delete, 3 plays the local file.
		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				switch (item) {
				case 0:
					onCreateDialog(1).show();
					break;

				case 1:  // to contact
					Log.i(TAG, TAG + ".this.strMP3File = " + strMP3File);
					assingToContact(strMP3File);
					break;

				case 2: // delete
					confirmDelete();
					break;
				case 3: // preview

					// create dialog
					if(mStreamingProgressDlgPrev == null)
					{
						// The preview dialog is built once and reused; only its title is refreshed
						// on each use.
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.setIndeterminate(true);
						mStreamingProgressDlgPrev.setCancelable(true);
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlgInterface, int index) {
								// Stop and reset return the player to idle. Message 20 then
								// reopens the options dialog through DownloadFinished.
								previewPlayerPrev.stop();
								previewPlayerPrev.reset();
								Message msg = new Message();
								msg.what = 20;
								myHandler.sendMessageDelayed(msg, 0);
							}
						});
					}
					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
					mStreamingProgressDlgPrev.show();
					// prepare blocks, so playback setup runs on its own thread. When playback
					// ends, the completion listener closes the dialog and reopens the options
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
											Message msg = new Message();
											msg.what = 20;
											myHandler.sendMessageDelayed(msg, 0);
										} catch (Exception e) {
										}
									}
								});
							} catch(Exception ie) {
								// On a playback error only the dialog is closed, and the options
								// dialog does not come back.
								mStreamingProgressDlgPrev.dismiss();
							}
						}
					}).start();

				break;
				}
			}

		});
		builder.create().show();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog ringDialog = null;
		switch (id) {
		case 1: {
			// Reset to match the pre-checked first item, so pressing OK without a tap sets the
			// phone ringtone.
			miSetType = 0;


			AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(
					R.array.ring_types,
					0,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogInterface, int i) {
							miSetType = i;
						}
					})
					.setPositiveButton(
							R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									switch (miSetType) {
									case 0: // set as phone ringtone
									{
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											// The path returned by copyMP3 (type 1 here, 2 for
											// notification, 4 for alarm) is what gets registered
											// and set as default. Title and size still come from
											// the source file.
											String strDestPath = RingPreviewerActivity.copyMP3(RingLibrary.this, file, 1);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, strDestPath);
											values.put(
													MediaStore.MediaColumns.TITLE,
													file.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													file.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(
													MediaStore.Audio.Media.IS_RINGTONE,
													true);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(
													MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri cardUri = MediaStore.Audio.Media
													.getContentUriForPath(strDestPath);
											// Any media row with the same path is deleted before
											// the insert, so setting the same file again does not
											// leave two rows for one path.
											getContentResolver().delete(
													cardUri,
													MediaStore.MediaColumns.DATA + "=?",
													new String[] { strDestPath });
											Uri newUri = getContentResolver()
													.insert(
															MediaStore.Audio.Media
															.getContentUriForPath(strDestPath),
															values);

											// The URI of the newly inserted row becomes the system
											// default ringtone.
											RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_RINGTONE,
													newUri);
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ringtone_success,
													1000).show();
										} else {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ring_failed,
													1000).show();
										}
									}
									break;
									case 1: // set as notification ringtone
									{
										// Same steps as the ringtone case, with only the
										// notification flag set and the notification default
										// changed.
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											String strDestPath = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 2);

											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, strDestPath);
											values.put(MediaStore.MediaColumns.TITLE, file.getName());
											values.put(MediaStore.MediaColumns.SIZE, file.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
											values.put(MediaStore.Audio.Media.IS_ALARM, false);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											Uri cardUri = MediaStore.Audio.Media
													.getContentUriForPath(strDestPath);
											getContentResolver().delete(cardUri,
													MediaStore.MediaColumns.DATA + "=?",
													new String[] { strDestPath });
											Uri newUri = getContentResolver()
													.insert(
															MediaStore.Audio.Media
															.getContentUriForPath(strDestPath),
															values);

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
									}
									break;
									case 2: // set as alarm ringtone
									{
										// Same steps again, with only the alarm flag set and the
										// alarm default changed.
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											String strDestPath = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 4);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, strDestPath);
											values.put(MediaStore.MediaColumns.TITLE, file.getName());
											values.put(MediaStore.MediaColumns.SIZE, file.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
											values.put(MediaStore.Audio.Media.IS_ALARM, true);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											Uri cardUri = MediaStore.Audio.Media
													.getContentUriForPath(strDestPath);
											getContentResolver().delete(
													cardUri,
													MediaStore.MediaColumns.DATA + "=?",
													new String[] { strDestPath });
											Uri newUri = getContentResolver()
													.insert(
															MediaStore.Audio.Media
															.getContentUriForPath(strDestPath),
															values);

											RingtoneManager
											.setActualDefaultRingtoneUri(
													RingLibrary.this,
													RingtoneManager.TYPE_ALARM,
													newUri);
											Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success,
													1000).show();
										} else {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_alarm_failed,
													1000).show();
										}
									}
									break;
									}
								}
							})
							.setNegativeButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							});

			ringDialog = builder.create();
			break;

		}
		}
		return ringDialog;
	}

	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RingLibrary.this);
		builder.setTitle(R.string.title_notice);
		builder.setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				try {
					// An empty path does nothing. Otherwise the file is deleted only if it is an
					// existing regular file that DefUtils.isInRingFolder accepts; any other case,
					// or an exception during the check, shows the failure toast.
					String strDir = strMP3File;
					if (strDir.length() > 0) {
						File file = new File(strDir);
						try {
							if (file.isFile() && file.exists() && DefUtils.isInRingFolder(file)) {
								file.delete();

								Toast.makeText(
										RingLibrary.this,
										R.string.msg_del_success,
										1000).show();
							} else {
								Toast.makeText(
										RingLibrary.this,
										R.string.msg_del_fail,
										1000).show();
							}
						} catch (Exception ei) {
							ei.printStackTrace();
							Toast.makeText(RingLibrary.this,
									R.string.msg_del_fail, 1000).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		}).setCancelable(true).show();
	}

	private void handleIntent(Intent searchIntent) {
		// Intents other than ACTION_SEARCH are ignored.
		if (Intent.ACTION_SEARCH.equals(searchIntent.getAction())) {
			searchIntent.getStringExtra(SearchManager.QUERY);

			Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg, 0);
		}
	}

	public boolean onSearchRequested() {  
		final String searchType = "search";
		// Opens the search box with "search" as preselected text, so typing replaces it. The
		// search stays within this app instead of going global.
		startSearch(searchType, true, null, false);
		return true;
	}

	/**
	 * Downloads started by QueryImgTask. Every access locks the list itself, because entries are
	 * added from the task's background thread and stopped from the UI thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

	public boolean removeThread(Thread nThread)
	{	
	return false;
	}

	/**
	 * Entries are cast to MultiDownloadNew, so only that type may be added. Clearing the list
	 * afterwards means a second call finds nothing to stop.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		for (int i = 0; i < mThreadsList.size(); i++) {
			MultiDownloadNew t = (MultiDownloadNew) mThreadsList.get(i);
			if (t != null && t.isAlive()) {
				t.stopRun();
			}
		}
		mThreadsList.clear();
		}
	}

	/**
	 * Created by a field initializer while the activity object is built, so it handles messages on
	 * that thread even when they are posted from download or preview threads.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			// Sent by the polling thread when a download stops short of 100% or was cancelled.
			case -2:
				dialog.dismiss();
				break;
			// Sent when a download reaches 100%. It shows the end toast and then the options
			// dialog for strMP3File.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
				Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
					DownloadFinished();
				}
				break;

			case SHOW_DIALOG:{
				Log.i(TAG, " show called 1 ");
				// Shown only while bIndownload is true, so a progress message arriving after a
				// cancel does not reopen the dialog. A message without text shows 0%.
				if (dialog != null && bIndownload) {

					String strMsg = (String) msg.obj;
					if (null == strMsg ){
						strMsg = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + strMsg);
					dialog.show();
				}
			}
			break;
			case DISMISS_DIALOG: {
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {

					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
			}break;
			// Posted when a local preview is stopped or finishes; it brings back the options
			// dialog.
			case 20:
				DownloadFinished();
				break;
			}
			super.handleMessage(msg);
		}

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

	}

	private MyHandler myHandler = new MyHandler();
	/**
	 * Written on the UI thread by cancel and onDestroy and read by the polling thread. It is true
	 * from the start of doInBackground until a cancel.
	 */
	private volatile boolean bIndownload = false;

	class DemoJSInterface {

		/**
		 * The local name puts "_<hash of the URL's folder part>" before each dot of the file name.
		 * For example, a.mp3 under a folder hashing to 42 becomes a_42.mp3 in
		 * <ringPath>version/<appVersion>/, and a negative hash gives a_-42.mp3. Same-named files
		 * from different remote folders therefore get different local names.
		 */
		public void download(final String strURL) {

			QueryImgTask task = new QueryImgTask();
			Object[] params = new Object[3];

			params[0] = strURL;
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String strLocalPath = DefUtils.strRingPath;
			strLocalPath += "version" + File.separator + strVersion + File.separator;

			// The URL must contain a slash; with none, substring(0, -1) throws.
			String strProjName = strURL.substring(0, strURL.lastIndexOf('/'));
			String strProjFileName = strURL.substring(strURL.lastIndexOf('/') + 1);

			String strMP3LocalName = strLocalPath;
			strMP3LocalName += strProjFileName.replace(".", "_"
					+ strProjName.hashCode() + ".");

			strMP3File = strMP3LocalName;

			// An existing local file skips the download and goes straight to the options dialog.
			if(FileUtil.fileExist(strMP3File))
			{
				DownloadFinished();
	} else {
				params[1] = strMP3LocalName;
				// Three transfer threads, stored as a string because doInBackground parses
				// params[2].
				byte threadnum = 3;
				params[2] = String.valueOf(threadnum);

				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0);

				task.execute(params);

			}

		}
		public void audit(final String strURL) {

			Log.i(TAG, "-----audit---------------------- " + strURL);
			// Unlike download, this keeps the remote URL itself in strMP3File and streams it
			// without saving.
			strMP3File = strURL;
			
			// create dialog
			if(mStreamingProgressDlg == null)
			{
				// Built once and reused; only the title changes to the last path segment of each
				// URL.
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlgInterface, int index) {
						// Stop only halts playback; the dialog closes through its own button
						// handling.
						previewPlayer.stop();
						previewPlayer.reset();
						Log.i(TAG, "audit onClick");
					}
				});

			}
			String strFileName = strURL.substring(strURL.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						// Reset before setDataSource puts the shared player back to idle, since it
						// may still hold the previous stream.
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

	}

	/**
	 * params are the remote URL, the local target path and the thread count as a string.
	 * doInBackground returns right after starting the download and a polling thread, so the end of
	 * the download is reported by that thread through MyHandler, not by onPostExecute.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Boolean> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			if(!bIndownload)
			{
				dialog.dismiss();
		} else {
				// Progress reaches the dialog as a SHOW_DIALOG message with text such as "37%".
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = values[0] + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			// Set before the transfer starts, so the polling loop and SHOW_DIALOG handling treat
			// the download as running.
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;

			int threadnum = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);

			final String strObj = (String) params[1];

			final MultiDownloadNew multiDownload = new MultiDownloadNew(threadnum,
					(String) params[0], (String) params[1], bookFolderTMP);
			// Listed before start, so stopAllThreads can reach the transfer even if cancel comes
			// at once.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
				myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			// polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {

					new Date().getTime();
					// Polls every 200 ms until the percentage reaches 100 or a cancel clears
					// bIndownload.
					while (multiDownload.getPercntInt() < 100 && bIndownload == true) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());

						} catch (InterruptedException e) {
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}
					}
					Message msg = new Message();

					// Success needs both 100% and no cancel. Anything else sends -2, which closes
					// the progress dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload == true) {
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
	 * Opens the contact picker for the given audio file, registering it in the
	 * media store first if it is not there yet.
	 * 
	 * @param strFileInput path of the audio file
	 */
	public void assingToContact(String strFileInput) {

		// get the suitable Ext path for the file
		Cursor c = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.Audio.Media.DATA + " like ?",
				new String[] { "%" + strFileInput }, null);
		// The query above adds only a leading %, so it matches any media row whose path ends with
		// the given path. A match means the file is already registered.
		Log.i(TAG, "strFile = " + strFileInput);

		// if exists
		if (c.getCount() > 0) {
			c.moveToFirst();// move from index -1 to 0
			int i = c.getInt(0);// column 0 is the ID
			c.close();

			// The contact picker receives the content URI built from the external audio URI plus
			// that row id, and writes it to the chosen contact.
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + i);

			Intent intent = new Intent();
			intent.setData(uri);

			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);

		} else {
			c.close();
			// With no match, an existing file is first registered as a ringtone after any row with
			// its exact path is removed. A missing file only shows an error toast.
			File destFile = new File(strFileInput);
			if (destFile.exists()) {

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
				values.put(MediaStore.MediaColumns.SIZE, destFile.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri cardUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
				String strDestPath = destFile.getAbsolutePath();
				getContentResolver().delete(
						cardUri,
						MediaStore.MediaColumns.DATA + "=?", new String[] { strDestPath });
				Uri newUri = getContentResolver().insert(cardUri, values);

				// The URI returned by the insert becomes the intent data for the contact picker.
				Uri uri = newUri;

				Intent intent = new Intent();
				intent.setData(uri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);

			} else {
				Toast.makeText(this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}
	}

}
