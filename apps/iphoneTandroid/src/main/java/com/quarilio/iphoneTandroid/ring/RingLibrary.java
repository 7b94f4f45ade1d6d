/*
 * Hosts the remote ringtone catalogue in a WebView and exposes audit and download to its
 * JavaScript. audit streams a URL through previewPlayer; download derives a local path and, when
 * the file is absent, runs QueryImgTask, which starts a MultiDownloadNew plus a polling thread
 * that reports progress and completion to MyHandler on the main thread. Completion, or an already
 * present file, leads to DownloadFinished, whose list offers setting a system sound, assigning to
 * a contact, deleting or playing the file. strMP3File is the shared state behind all of these
 * steps: each audit or download call overwrites it, and every later action reads whatever it holds
 * then.
 */
package com.quarilio.iphoneTandroid.ring;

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

import com.quarilio.iphoneTandroid.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Two players are kept apart: previewPlayer streams page URLs from audit, and previewPlayerPrev
 * plays the downloaded file from the options list; onDestroy releases both.
 */
public class RingLibrary extends Activity {
	private static final String TAG = "MyLibrary";
	private ProgressDialog webloaddlg;
	private WebView mWebView;
	private ProgressDialog dialog;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	/**
	 * Holds every MultiDownloadNew started by QueryImgTask; adds and stopAllThreads both lock the
	 * list, since adds happen on a background thread. stopAllThreads casts each entry to
	 * MultiDownloadNew, so nothing else may go in.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set by doInBackground and cleared by the cancel button and onDestroy; the polling thread
	 * rereads it each pass, which is why it is volatile, and MyHandler shows progress only while
	 * it is true.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Index chosen in the type dialog; the OK handler maps 0, 1 and 2 to ringtone, notification
	 * and alarm.
	 */
	private int miSetType = 0;
	/**
	 * True when the activity was started by a search intent, in which case onCreate loads no page.
	 */
	private boolean bSearch = false;

	private String mStrPath = DefUtils.strRingPath;

	private MyHandler myHandler = new MyHandler();
	/**
	 * Path or URL last passed through audit or download. The options list, type dialog,
	 * assingToContact and confirmDelete read it when they run, so a newer page call changes the
	 * file they act on.
	 */
	private String strMP3File;

	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		dialog = new ProgressDialog(this);
		// Cancel clears bIndownload first, so the polling thread leaves its loop and reports -2,
		// then stops the download threads.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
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
		// A search intent skips the start page and closes the loading dialog at once, since with
		// no page loading onPageFinished would not close it.
		if (query != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
			mWebView.loadUrl("http://www.ringsite.example/ringtone/" + getPackageName()
					+ "/index1.html");
		}

		mWebView.setWebViewClient(new WebViewClient() {
			// Also sent out are https links and hosts that differ in case or subdomain, because
			// both checks are exact string matches. Returning true in both branches means the
			// WebView never navigates on its own; in-site links are loaded explicitly with
			// loadUrl.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// pages outside the ringtone site are handed to an external viewer
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringsite.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			// Closes the loading dialog after any page finishes, including later in-site
			// navigations where it is already closed.
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface demoJSInterface = new DemoJSInterface();
		// The page's scripts call audit and download on this object under the name apkshare; those
		// calls arrive on a WebView thread, not the main thread.
		mWebView.addJavascriptInterface(demoJSInterface, "apkshare");
	}

	/**
	 * Order matters: clearing bIndownload ends the polling loop, stopAllThreads halts the
	 * downloads, and only then are both players released; no player may be used after release.
	 */
	@Override
	protected void onDestroy() {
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
		// Item id 5 is added in code beside the inflated menu; onOptionsItemSelected maps it to
		// onSearchRequested.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.home:
			mWebView.loadUrl("http://www.ringsite.example/ringtone/" + getPackageName()
					+ "/index1.html");
			break;
		case R.id.refresh:

			mWebView.reload();
			break;
		case 5:
			onSearchRequested();
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; with no history left it falls through to the
		// default handling, clearing bSearch on the way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			} else {

				if (bSearch) {
					bSearch = false;
					return super.onKeyDown(keyCode, event);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		new AlertDialog.Builder(this)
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

	public boolean removeThread(Thread curThread) {

		return false;
	}

	public void stopAllThreads() {
		// Asks each live download to stop, then empties the list, all under the lock QueryImgTask
		// takes to add, so no entry appears mid-loop. Threads are not joined, so one may still be
		// winding down when this returns.
		synchronized (mThreadsList) {
		MultiDownloadNew thd = null;

		for (int i = 0; i < mThreadsList.size(); ++i) {
			thd = (MultiDownloadNew) mThreadsList.get(i);
			if (thd != null) {
				if (thd.isAlive()) {
					thd.stopRun();
				}

			}

		}
		mThreadsList.clear();
		}
	}

	public void DownloadFinished() {
		// Runs after a completed download or when download finds the file already present; the
		// scan broadcast asks the media scanner to index the file before the options list appears.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));

		// The title drops the directory and every underscore, so /sd/ring/tone_12.mp3 becomes
		// tone12.mp3.
		String strTitle = strMP3File
				.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(strTitle);

		builder.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				// Positions 0 to 3 mean choose a system sound type, assign to a contact, delete,
				// and play the local file; they must follow the order of R.array.set_ring_option.
				switch (item)
				{
					case 0:
					{
						// onCreateDialog is called directly, so a fresh picker is built each time
						// instead of a cached managed dialog.
						onCreateDialog(1).show();
						break;
					}
					case 1:
					{
						Log.i("MyLibrary", "MyLibrary.this.strMP3File = "+strMP3File);
						assingToContact(strMP3File);
						break;
					}
					case 2:
					{
						confirmDelete();
						break;
					}
					case 3:
					{
						// The playback dialog is built once and reused; its title is set again on
						// every show because strMP3File may have changed.
						if( mStreamingProgressDlgPrev == null )
						{
							mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
						    mStreamingProgressDlgPrev.setIndeterminate(true);
						    mStreamingProgressDlgPrev.setCancelable(true);
						    
						    mStreamingProgressDlgPrev.setButton( getString(R.string.btn_stop), new DialogInterface.OnClickListener(){

								public void onClick(DialogInterface dialog, int which) {
									// Stop resets the player to idle and sends message 20, which
									// MyHandler answers by calling DownloadFinished, reopening the
									// options list.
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
						new Thread( new Runnable(){
							
							// prepare blocks, so playback starts on a worker thread. Completion
							// also sends message 20 to bring the list back, while a failure such
							// as an unreadable file only closes the dialog.
							public void run() {
								try
								{
									previewPlayerPrev.reset();
									previewPlayerPrev.setDataSource(strMP3File);
								    previewPlayerPrev.prepare();
								    previewPlayerPrev.start();
								    previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							            public void onCompletion(MediaPlayer mp) {
							            	try
							            	{
							            		 mStreamingProgressDlgPrev.dismiss();
										         previewPlayerPrev.reset();
										         Message msg = new Message();
										         msg.what = 20;
										         myHandler.sendMessageDelayed(msg, 0);
							            	}
							            	catch(Exception e)
							            	{
							            	}
							          }
							          
							         });
								} 
								catch (Exception e) 
								{
									mStreamingProgressDlgPrev.dismiss();
							    }  
							}
						}).start();							    
						break;
					}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		case 1:

			// Reset to 0 on each build so it agrees with the item preselected by
			// setSingleChoiceItems.
			miSetType = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
					})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Each case follows the same steps: check the file, copy it
									// with copyMP3 into that type's subfolder of the versioned
									// ring path, delete any MediaStore row with the copy's path so
									// repeated sets leave one row, insert a row with only that
									// type's flag true, and make the new URI the system default
									// for the type.
									switch (miSetType) {
									case 0:
										File file = new File(strMP3File);
										// isFile is false for both a missing path and a directory,
										// so either shows the failure toast.
										if (!file.isFile() || !file.exists()) {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ring_failed,
													1000).show();
										} else {
											String ringPath = RingPreviewerActivity.copyMP3(
																RingLibrary.this, file,
																RingtoneManager.TYPE_RINGTONE);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													ringPath);
											values.put(MediaStore.MediaColumns.TITLE,
													file.getName());
											values.put(MediaStore.MediaColumns.SIZE,
													file.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE,
														true);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(MediaStore.Audio.Media.IS_MUSIC,
													false);

											// getContentUriForPath chooses the external or
											// internal audio table from the path, and the delete
											// and insert both use that table.
											Uri uri = MediaStore.Audio.Media
														.getContentUriForPath(ringPath);
											getContentResolver()
													.delete(uri,
															MediaStore.MediaColumns.DATA
																	+ "=?",
															new String[] { ringPath });

											Uri newUri = RingLibrary.this
													.getContentResolver()
													.insert(MediaStore.Audio.Media
															.getContentUriForPath(ringPath),
															values);
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_RINGTONE,
															newUri);
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_ringtone_success,
													1000).show();
										}
										break;
									// Same steps as case 0, with the notification subfolder and
									// IS_NOTIFICATION as the only true flag.
									case 1:
										File notificationFile = new File(strMP3File);
										if (!notificationFile.isFile() || !notificationFile.exists()) {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_notification_failed,
													1000).show();
										} else {
											String ringPath = RingPreviewerActivity.copyMP3(
																RingLibrary.this.getApplicationContext(), notificationFile,
																RingtoneManager.TYPE_NOTIFICATION);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													ringPath);
											values.put(MediaStore.MediaColumns.TITLE,
													notificationFile.getName());
											values.put(MediaStore.MediaColumns.SIZE,
													notificationFile.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE,
														false);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													true);
											values.put(MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
														.getContentUriForPath(ringPath);
											getContentResolver()
													.delete(uri,
															MediaStore.MediaColumns.DATA
																	+ "=?",
															new String[] { ringPath });

											Uri newUri = RingLibrary.this
													.getContentResolver()
													.insert(MediaStore.Audio.Media
															.getContentUriForPath(ringPath),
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
										}
										break;
									// Same steps again for alarms: alarm subfolder, IS_ALARM true,
									// default alarm sound replaced.
									case 2:
										File alarmFile = new File(strMP3File);
										if (!alarmFile.isFile() || !alarmFile.exists()) {
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_alarm_failed,
													1000).show();
										} else {
											String ringPath = RingPreviewerActivity.copyMP3(
																RingLibrary.this.getApplicationContext(), alarmFile,
																RingtoneManager.TYPE_ALARM);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													ringPath);
											values.put(MediaStore.MediaColumns.TITLE,
													alarmFile.getName());
											values.put(MediaStore.MediaColumns.SIZE,
													alarmFile.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE,
														false);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(MediaStore.Audio.Media.IS_ALARM,
													true);
											values.put(MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
														.getContentUriForPath(ringPath);
											getContentResolver()
													.delete(uri,
															MediaStore.MediaColumns.DATA
																	+ "=?",
															new String[] { ringPath });

											Uri newUri = RingLibrary.this
													.getContentResolver()
													.insert(MediaStore.Audio.Media
															.getContentUriForPath(ringPath),
															values);
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_ALARM,
															newUri);
											Toast.makeText(
													RingLibrary.this,
													R.string.tip_set_alarm_success,
													1000).show();
										}
										break;
									}
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});
			dialog = builder.create();
			return dialog;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Raw AsyncTask whose params are the download URL, the local save path and a thread count as a
	 * decimal string. Its onProgressUpdate takes a single int, so it is not the framework
	 * callback; the polling thread calls it directly.
	 */
	class QueryImgTask extends AsyncTask {

		protected void onProgressUpdate(int tasks) {

			// A cancelled download closes the dialog; otherwise the percent goes to MyHandler as
			// text, so 45 is shown as Loading 45%.
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = tasks + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}

		protected Object doInBackground(Object[] params) {
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String)params[1];
			final MultiDownloadNew multiDownload =  new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);
			// Registered before start so stopAllThreads can reach the download as soon as it runs.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			// polls the download progress until it completes or is cancelled
			final Thread tdDownload = new Thread(new Runnable() {

				// Checks every 200 ms. After the loop, only a finished download that was not
				// cancelled sends NOTIFY_DATA with the save path; reaching 60% and then being
				// cancelled sends -2, which closes the dialog. An interrupt during sleep sends -1,
				// which MyHandler ignores, and the loop goes on.
				public void run() {

					Date curDate = new Date();

					long iStart = curDate.getTime();

					while ((multiDownload.getPercntInt() < 100)
							&& (bIndownload == true)) {
						try {
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException ex) {

							Message msg = new Message();

							msg.what = -1;

							myHandler.sendMessage(msg);
						}
					}

					Message DownLoadEnd = new Message();
					if ((multiDownload.getPercntInt() == 100)
							&& (bIndownload == true)) {
						DownLoadEnd.what = MyHandler.NOTIFY_DATA;
						DownLoadEnd.obj = strObj;
					} else {
						DownLoadEnd.what = -2;
						dialog.dismiss();
					}

					myHandler.sendMessage(DownLoadEnd);
				}

			});

			tdDownload.start();
			return true;
		}
	}

	class DemoJSInterface {

		/**
		 * Streams the URL with previewPlayer and stores the URL in strMP3File, replacing any
		 * downloaded path held there.
		 */
		public void audit(final String mp3URL) {
			Log.i("MyLibrary", "-----audit---------------------- " + mp3URL);
			strMP3File = mp3URL;

			// The stop dialog is built once; its Stop button resets previewPlayer to idle so the
			// next audit can set a new source.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(
						getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								previewPlayer.stop();
								previewPlayer.reset();
								Log.i("MyLibrary", "audit onClick");
							}
						});
			}
			
			// The dialog title is the last path segment, so a/b/tone.mp3 shows tone.mp3.
			final String strFileName = mp3URL.substring(mp3URL
					.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();

			// prepare on a network source blocks until enough is buffered, so it runs on a worker
			// thread; any failure closes the dialog and logs the trace.
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i("MyLibrary","strMP3File = "+strMP3File);
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										try {
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
											Log.i("MyLibrary",
													"audit onCompletion called");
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

		public void download(String strDownURL) {
			QueryImgTask tsTask = new QueryImgTask();
			Object[] taskParams = new Object[3];
			taskParams[0] = strDownURL;
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String strPathT = DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
			String strSavePath = strPathT;
			// the local file name carries the hash of the URL's directory part
			String strPartFront = strDownURL.substring(0,strDownURL.lastIndexOf('/'));
			// Every dot in the name gets _ plus the directory hash before it: tone.mp3 under a
			// directory hashing to H becomes tone_H.mp3, a.b.mp3 becomes a_H.b_H.mp3, and a
			// negative hash leaves a minus sign in the name.
			String strPartLast = strDownURL.substring(strDownURL.lastIndexOf('/')+1);
			strPartLast = strPartLast.replace(".", "_"+strPartFront.hashCode()+".");
			strSavePath = strSavePath+strPartLast;
			strMP3File = strSavePath;

			// An existing file skips the download and goes straight to the options list.
			if (FileUtil.fileExist(strMP3File)) {
				DownloadFinished();
			} else {
				taskParams[1] = strSavePath;
				taskParams[2] = String.valueOf(3);
				// MyHandler shows this 0% only if bIndownload is already true; doInBackground
				// sends its own SHOW_DIALOG once it has started the download.
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0);
				tsTask.execute(taskParams);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {

		String query = "search";

		// Opens the search UI with search as preset text, selected so typing replaces it.
		startSearch(query, true, null, false);
		return true;
	}

	private void handleIntent(Intent intent) {

		String action = intent.getAction();

		if (Intent.ACTION_SEARCH.equals(action)) {

			String query = intent.getStringExtra(SearchManager.QUERY);
			Message msg = new Message();
			msg.what = 11;
			myHandler.sendMessageDelayed(msg, 0);

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Created while the activity is constructed, so its messages run on the main thread and worker
	 * threads use it to reach the dialogs. Codes acted on are SHOW_DIALOG, DISMISS_DIALOG,
	 * NOTIFY_DATA, -2 and 20; any other code is only logged.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int SHOW_DOWNLOAD_PERCENT = 0x04;

		private static final int NOTIFY_DATA = 0x01;

		private static final int SHOW_PROGRESSBAR = 0x02;
		private static final int DISMISS_PROGRESSBAR = 0x03;

		private static final int SHOW_DIALOG = 0x06;
		private static final int DISMISS_DIALOG = 0x07;
		private static final int SHOW_MSG = 0x08;

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		@Override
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
				// Progress shows only during an active download; a message with no obj, such as
				// the empty one from doInBackground, reads Loading 0%.
				if (dialog != null && bIndownload == true) {
					String strMsg = (String) msg.obj;
					if (strMsg == null)
						strMsg = "0%";
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + strMsg);
					dialog.show();
				}
				break;

			case -2:

				dialog.dismiss();
				break;

			case NOTIFY_DATA:

				// Completion closes the progress dialog, shows a toast at the bottom, then opens
				// the options list.
				if (dialog != null) {

					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}

				break;

			case 20:
				DownloadFinished();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Looks up a MediaStore audio row whose _data ends with the given path and reads its column 0
	 * as the row id for the chooser URI. With no match, an existing file is first registered as a
	 * ringtone (any row with its absolute path is deleted, then one inserted) and the insert's URI
	 * is passed; a missing file shows error.
	 */
	public void assingToContact(String strFileInput)
	{
		// The leading % makes this a suffix match, so a relative or shorter path can still find
		// the stored absolute one.
		Cursor c = getContentResolver()
			.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[] { "%" + strFileInput }, null);
		Log.i(TAG, "strFile = "+strFileInput);
		if ( c.getCount() > 0)
		{
			c.moveToFirst();
			int id = c.getInt(0);
			c.close();
			Uri CONTENT_URI = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id + "");
			Intent intent = new Intent();
			intent.setData(CONTENT_URI);
			intent.setClass(RingLibrary.this, ChooseContactActivity.class);
			startActivity(intent);
		}
		else
		{
			c.close();
			File destFile = new File(strFileInput);
			if (destFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Media.DATA, destFile.getAbsolutePath());
				values.put(MediaStore.Audio.Media.TITLE, destFile.getName());
				values.put(MediaStore.Audio.Media.SIZE, destFile.length());
				values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
				String destFileSample = destFile.getAbsolutePath();
				getContentResolver().delete(uri,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { destFileSample });

				Uri newUri = getContentResolver().insert(uri, values);
				
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(RingLibrary.this, ChooseContactActivity.class);
				startActivity(intent);

			} else {
				Toast.makeText(RingLibrary.this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}
	}
	
	/**
	 * Yes deletes strMP3File only when it is a regular file inside the ring folder; an empty path
	 * does nothing, and any other case, including a URL left by audit, shows the failure toast.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					String strDir = strMP3File;
					if (strDir.length() > 0) {
						File file = new File(strDir);
						try {
							if (file.isFile() && file.exists() && isInRingFolder(file)) {
								file.delete();
								Toast.makeText(RingLibrary.this,
									R.string.msg_del_success, 1000)
									.show();
							} else {
								Toast.makeText(RingLibrary.this,
									R.string.msg_del_fail, 1000)
									.show();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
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
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
		}).setCancelable(true).show();
	}

	/**
	 * Canonical paths resolve .. and symbolic links, so ring/../other/x.mp3 is judged by where it
	 * really lands. The added separator keeps a sibling such as /sd/ringtones2/a.mp3 out when the
	 * base is /sd/ringtones; an IOException from canonicalization reaches the caller's catch,
	 * which shows the failure toast.
	 */
	private boolean isInRingFolder(File file) throws IOException {
		String base = new File(DefUtils.strRingPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

}
