/*
 * Shows a remote ringtone page in a WebView whose scripts call back through the object registered
 * as apkshare: audit streams a preview, and download fetches an mp3 into the per-version ring
 * folder. Both store a path in strMP3File, which DownloadFinished, the set-as dialog, the contact
 * assignment, the delete confirmation and the local preview all read. A download runs as a
 * MultiDownloadNew thread tracked in mThreadsList and watched by a polling thread that reports
 * through MyHandler. The volatile bIndownload flag is the shared stop signal, cleared by the
 * cancel button and by onDestroy.
 */
package com.quarilio.favorite.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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

import com.quarilio.favorite.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {
	private static final String TAG = "MyLibrary";
	private WebView mWebView;
	private ProgressDialog webloaddlg;
	private ProgressDialog dialog;
	/**
	 * Holds every download thread started here. Access is synchronized on the list itself, because
	 * doInBackground adds to it from a worker thread while stopAllThreads clears it from the UI
	 * thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set true when a download starts and false on cancel or destroy. It is volatile so the
	 * polling thread sees the change and leaves its loop.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Holds the radio choice between a tap in the set-as dialog and the OK press: 0 ringtone, 1
	 * notification, 2 alarm.
	 */
	private int miSetType = 0;
	private  ProgressDialog mStreamingProgressDlgPrev;
	private  ProgressDialog mStreamingProgressDlg;
	/**
	 * Path of the current sound. audit stores the stream URL and download stores the local file
	 * path, and every later action reads whatever was stored last.
	 */
	private String strMP3File;

	/**
	 * True while the screen was opened by a search intent and no page was loaded.
	 */
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();

	/**
	 * previewPlayer plays streams started from the page, and previewPlayerPrev plays local files
	 * from the options list. Both are released in onDestroy.
	 */
	private MediaPlayer previewPlayer    = new MediaPlayer();
	private MediaPlayer previewPlayerPrev    = new MediaPlayer();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);

		// The download progress dialog. Its cancel button clears bIndownload first, so the polling
		// thread stops reporting, and then stops the running download threads.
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
		// Only a search intent carries a query; any other start loads the ringtone index page.
		if (Intent.ACTION_SEARCH.equals(action)) { 
			query = intent.getStringExtra(SearchManager.QUERY); 
		} 

		webloaddlg = new ProgressDialog(this);;
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);   
		webSettings.setSupportZoom(true);   
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		
		// With a query no page is loaded, so no onPageFinished call will close the loading dialog;
		// it is closed here instead.
		if (query != null)
		{
			bSearch = true;
			webloaddlg.dismiss();
		}
		else
		{
			bSearch = false;
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" + this.getPackageName() + "/index1.html");
		}
		
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links that are not plain http, or that point to another host, go to whatever app
				// can view them, while same-host http links load in place. Returning true in both
				// cases tells the WebView the load was handled here.
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.tonesite.example".equals(Uri.parse(url).getHost())) {// 自定义条件
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else {// 其余情况仍由webview浏览并刷新webview
					System.out.println(url);
					view.loadUrl(url);

				}
				return true;
			}
			// Closes the loading dialog after each page finishes, reloads and in-page navigation
			// included.
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();
				 super.onPageFinished(view, url);
			}
		});
		
		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach audit and download through the name apkshare.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before the threads are stopped so the polling loop exits instead of
		// reporting into a destroyed screen.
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
		// Menu.FIRST + 4 must match the case in onOptionsItemSelected that opens the search box.
		menu.add(Menu.NONE, Menu.FIRST + 4, 0, R.string.search_edit_box).setIcon(R.drawable.search); 
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.tonesite.example/ringtone/" + this.getPackageName() + "/index1.html");
			break;
		case Menu.FIRST + 4:
			   this.onSearchRequested(); 
			break;
		}
		// Every selection is reported as handled, whatever its id.
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history. With none left, it leaves through the default
		// handling, and a search-opened screen also resets bSearch on the way out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack() == true) {
				mWebView.goBack();
				return true;
			}
			
			if (bSearch == true)
			{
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

	// 未实现，总是返回 false
	public boolean removeThread(Thread t) {
		return false;
	}

	/**
	 * Stops only threads that are still alive, then empties the list, all under the list lock so
	 * no thread can be added midway. The cast to MultiDownloadNew holds because doInBackground
	 * adds only such threads.
	 */
	public void stopAllThreads() {
		synchronized (mThreadsList) {
		for (int i = 0; i < mThreadsList.size(); i++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(i);
			if ((curThread != null) && (curThread.isAlive())) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
		}
	}

	public void DownloadFinished()
	{
		// Asks the media scanner to index the file so MediaStore and other apps can see it.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
		
		// The title drops the directory and every underscore; for example, /r/b_42.mp3 shows as
		// b42.mp3.
		final String strFile = strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
		Builder builder = new AlertDialog.Builder(this)
				.setTitle(strFile);
		// The item order of set_ring_option decides the action: 0 opens the set-as dialog, 1 the
		// contact assignment, 2 the delete confirmation and 3 a local preview.
		builder.setItems(R.array.set_ring_option,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							onCreateDialog(1).show();
							break;
						case 1: {
							Log.i(TAG, "MyLibrary.this.strMP3File = "
									+ strMP3File);


							assingToContact(strMP3File);

							break;
						}
						case 2:
							confirmDelete();
							break;
						case 3: {
							// The preview dialog is created once and reused; only its title
							// changes between files.
							if (mStreamingProgressDlgPrev == null) {
								mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
								mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File
										.lastIndexOf('/') + 1).replaceAll("_", ""));
								mStreamingProgressDlgPrev.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialogInterface,
													int i) {
												previewPlayerPrev.stop();
												previewPlayerPrev.reset();
												// Message 20 makes MyHandler call DownloadFinished,
												// so stopping the preview reopens the options list.
												Message m = new Message();
												m.what = 20;
												myHandler.sendMessageDelayed(m, 0);
											}
										});

							}
							mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File
									.lastIndexOf('/') + 1).replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();

							// The player is prepared on a new thread because prepare blocks until
							// the source is ready. Any failure just closes the dialog.
							new Thread(new Runnable() {
								public void run() {
									try {
										previewPlayerPrev.reset();
										previewPlayerPrev.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();

										// On a normal end the dialog closes and message 20 reopens
										// the options list, the same as the stop button.
										previewPlayerPrev
												.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													public void onCompletion(MediaPlayer mp) {
														try {
															mStreamingProgressDlgPrev.dismiss();
															previewPlayerPrev.reset();
															Message m = new Message();
															m.what = 20;
															myHandler.sendMessageDelayed(m, 0);
														} catch (Exception e) {
														}
													}
												});
									} catch (Exception e) {
										mStreamingProgressDlgPrev.dismiss();
									}
								}
							}).start();
						}
							break;

						default:
							break;
						}
					}
				});
		builder.create().show();
		
	}

	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			// Reset on every build so the stored choice matches the preselected first item when OK
			// is pressed without a tap.
			miSetType = 0;
			Builder builder = new AlertDialog.Builder(this)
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
									switch (miSetType) {
									case 0:
									{
										// Each case copies the file with copyMP3, using flag 1, 2
										// or 4 for ringtone, notification or alarm, and registers
										// the copy's path rather than the original's.
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											String dest = RingPreviewerActivity.copyMP3(RingLibrary.this, file, 1);
											
											final ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, dest);
											values.put(MediaStore.MediaColumns.TITLE, file.getName());
											values.put(MediaStore.MediaColumns.SIZE, file.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
											values.put(MediaStore.Audio.Media.IS_ALARM, false);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											// Insert it into the database
											final Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest);
											// Any MediaStore row with the same path is deleted
											// first, so the insert leaves a single row. The URI
											// that insert returns becomes the system default
											// ringtone.
											getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{dest});								
											final Uri newUri = MediaStore.Audio.Media.getContentUriForPath(dest);
											final Uri newUri1 = getContentResolver().insert(newUri, values);
											RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri1);
											Toast
													.makeText(
															RingLibrary.this,
															R.string.tip_set_ringtone_success,
															1000).show();
										} else {
											Toast
													.makeText(
															RingLibrary.this,
															R.string.tip_set_ring_failed,
															1000).show();
										}
									}
										break;
									// Same steps as case 0, with only IS_NOTIFICATION set and the
									// new URI made the default notification sound.
									case 1: {
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											String dest = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 2);

											final ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, dest);
											values.put(MediaStore.MediaColumns.TITLE, file.getName());
											values.put(MediaStore.MediaColumns.SIZE, file.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
											values.put(MediaStore.Audio.Media.IS_ALARM, false);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											// Insert it into the database
											final Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest);
											getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{dest});										
											final Uri newUri = MediaStore.Audio.Media.getContentUriForPath(dest);
											final Uri newUri1 = getContentResolver().insert(newUri, values);
											RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri1);
											Toast
													.makeText(
															RingLibrary.this,
															R.string.tip_set_notification_success,
															1000).show();
										} else {
											Toast
													.makeText(
															RingLibrary.this,
															R.string.tip_set_notification_failed,
															1000).show();
										}
									}
										break;
									// Same steps again for alarms: only IS_ALARM is set, and
									// TYPE_ALARM gets the new URI.
									case 2: {
										File file = new File(strMP3File);
										if (file.isFile() && file.exists()) {
											String dest = RingPreviewerActivity.copyMP3(getApplicationContext(), file, 4);

											final ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA, dest);
											values.put(MediaStore.MediaColumns.TITLE, file.getName());
											values.put(MediaStore.MediaColumns.SIZE, file.length());
											values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

											values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
											values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
											values.put(MediaStore.Audio.Media.IS_ALARM, true);
											values.put(MediaStore.Audio.Media.IS_MUSIC, false);

											// Insert it into the database
											final Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest);
											getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{dest});									
											final Uri newUri = MediaStore.Audio.Media.getContentUriForPath(dest);
											final Uri newUri1 = getContentResolver().insert(newUri, values);
											RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_ALARM, newUri1);
											Toast.makeText(
																RingLibrary.this,
																R.string.tip_set_alarm_success,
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
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Starts a download and returns at once. Completion is reported later by its own polling
	 * thread through MyHandler, not by onPostExecute.
	 */
	class QueryImgTask extends AsyncTask {
		/**
		 * Called directly from the polling thread with a 0 to 100 value. While downloading it
		 * posts the percent text, for example 37 becomes 37%; otherwise it closes the dialog.
		 */
		protected void onProgressUpdate(int percent) {
			if (bIndownload == false) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = percent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;
			// params[0] is the URL and params[1] the local target. params[2] is a decimal string
			// parsed into the first MultiDownloadNew argument; download passes "3".
			int number = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);
			final String strObj = (String) params[1];
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(number,
					(String) params[0], (String) params[1], bookFolderTMP);
			// The thread is registered under the lock before it starts, so a cancel at any point
			// can reach it.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					long currentTime = (new Date()).getTime();
					// Polls every 200 ms until the reported percent reaches 100 or bIndownload is
					// cleared. An interrupt posts -1, which MyHandler only logs.
					while (multiDownload.getPercntInt() < 100
							&& bIndownload == true) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException ex) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Success needs both 100 percent and the flag still set. Then NOTIFY_DATA
					// carries the local path; otherwise -2 closes the progress dialog.
					if (multiDownload.getPercntInt() == 100
							&& bIndownload == true) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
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

	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the activity,
	 * the UI thread. Dialog and Toast changes requested by worker threads pass through here.
	 */
	class MyHandler extends Handler {
		private static final int DISMISS_DIALOG = 7;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;
		private static final int SHOW_PROGRESSBAR = 2;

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
			// -2 ends a stopped or failed download. NOTIFY_DATA ends a finished one with a toast
			// and the options list, and 20 reopens the options list after a preview.
			case -2:
				dialog.dismiss();
				break;
			case NOTIFY_DATA: {
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					
					DownloadFinished();
				}
			}
				break;
			case SHOW_DIALOG: {
				Log.i(TAG, " show called 1 ");
				// Progress shows only while bIndownload is true, so a late message after a cancel
				// cannot reopen the dialog. A missing text reads as 0%.
				if (dialog != null && bIndownload == true) {
					String str = (String) msg.obj;
					if (str == null) {
						str = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + str);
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
			}
				break;
			
			case 20:
				DownloadFinished();
				break;
			}
			super.handleMessage(msg);
		}
	}

	class DemoJSInterface {
		/**
		 * Stores the stream URL in strMP3File, shows a stop dialog titled with the last path
		 * segment and plays the stream on a new thread.
		 */
		public void audit(String strUrl) {
			Log.i(TAG, "-----audit---------------------- " + strUrl);
			strMP3File = strUrl;

			// Created once on first use. Its stop button halts and resets the player without
			// closing the screen.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});
			}
			String strFileName = strUrl.substring(strUrl.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();

			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						// reset comes first so a player left mid-playback by the previous preview
						// can take a new source.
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
		public void download(String strUrl) {
			QueryImgTask qst = new QueryImgTask();
			Object[] taskParams = new Object[3];
			taskParams[0] = strUrl;
			String version = DefUtils.getAppVersion(getApplicationContext());

			String strMP3Local = DefUtils.strRingPath + "version" + File.separator + version + File.separator;
			
			final String strPath = strUrl.substring(0, strUrl.lastIndexOf('/'));
			
			final String strName = strUrl.substring(strUrl.lastIndexOf('/') + 1);
			strMP3Local += strName.replace(".", "_" + strPath.hashCode() + ".");
			strMP3File = strMP3Local;
			
			// A file already present skips the network and goes straight to the options list.
			if (FileUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				taskParams[1] = strMP3Local;
				taskParams[2] = String.valueOf(3);
				// This 0% message shows the dialog only if bIndownload is already true when it is
				// handled; doInBackground sends its own show message after setting the flag.
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);
				qst.execute(taskParams);
			}
		}
	}
	
	private void confirmDelete() {
		Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							String strDir = strMP3File;
							// An empty path does nothing. The file is removed only when it is a
							// regular file inside the ring folder, as DefUtils.isInRingFolder
							// decides; anything else gets the failure toast.
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									if (file.isFile() && file.exists() && DefUtils.isInRingFolder(file)) {
										file.delete();
										Toast
												.makeText(
														RingLibrary.this,
														R.string.msg_del_success,
														1000).show();
									} else {
										Toast
												.makeText(
														RingLibrary.this,
														R.string.msg_del_fail,
														1000).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingLibrary.this,
											R.string.msg_del_fail, 1000).show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(true).show();
	}
	
	/**
	 * Posts message 11 to the handler when a search intent arrives.
	 */
	private void handleIntent(Intent intent) {
		String query;

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) { 
			query = intent.getStringExtra(SearchManager.QUERY); 
			
			Message m = new Message();
			m.what = 11;
			myHandler.sendMessageDelayed(m, 0);
		}
	}
	
	@Override
	public boolean onSearchRequested() { 
		    String searchKey = "search"; 
		    // Opens the search box prefilled with search and selected, so typing replaces it, as
		    // an in-app rather than a global search.
		    startSearch(searchKey, true, null, false); 
		    return true; 
	} 

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls return the newest intent.
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Matches MediaStore rows whose path ends with the given path, since the pattern has % only in
	 * front.
	 */
	public void assingToContact(final String strFileInput) {
		// First, find the ID of the sound file
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, //Which columns to return  
				MediaStore.Audio.Media.DATA + " like ?" , // WHERE statement  
				new String[]{"%" + strFileInput},  
				 null);
		String strFile = strFileInput;
		Log.i(TAG, "strFile = " + strFile);
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The first matching row's first column is taken as the row id and appended to the
			// external audio URI. That URI becomes the data ChooseContactActivity writes as the
			// contact's ringtone.
			int mRowId = cursor.getInt(0);
			cursor.close();

			final Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + mRowId);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor.close();
			// With no matching row, the file is registered as a ringtone, replacing any row with
			// the same absolute path, and the inserted URI is passed on instead.
			final File file = new File(strFile);

			if (file.exists()) {
				final ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, file.getName());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

				// Insert it into the database
				final Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				final String filePath = file.getAbsolutePath();
				getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
				final Uri newUri = getContentResolver().insert(uri, values);
				
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			}
			else
			{
				// A path with neither a MediaStore row nor a file on disk only gets a short toast.
				Toast.makeText(this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}
	}
}
