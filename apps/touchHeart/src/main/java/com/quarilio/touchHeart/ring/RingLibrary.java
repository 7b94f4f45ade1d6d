/*
 * Hosts a ringtone web page whose scripts call back into DemoJSInterface through the name
 * apkshare: audit streams a preview, and download either reuses an existing local file or starts
 * QueryImgTask. That task starts a MultiDownloadNew thread plus a watcher thread that polls its
 * percent every 200 ms and posts messages to MyHandler, which drives the progress dialog and, on
 * completion, calls DownloadFinished. DownloadFinished offers set-as-ring, assign-to-contact,
 * delete and play, all of which act on the shared field strMP3File. bIndownload and mThreadsList
 * are shared with the background threads and are cleared by the cancel button and onDestroy.
 */
package com.quarilio.touchHeart.ring;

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

import com.quarilio.touchHeart.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {

	private static final String TAG = "MyLibrary";
	/**
	 * Holds every MultiDownloadNew started by QueryImgTask; stopAllThreads casts each entry to
	 * that type, and both adding and stopping lock on the list itself.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

	/**
	 * Set true on the task's background thread and cleared on the UI thread by cancel or
	 * onDestroy; volatile makes the clear visible to the watcher loop, which then stops and
	 * reports failure.
	 */
	private volatile boolean bIndownload = false;

	// Preview-playing dialog
	private ProgressDialog mStreamingProgressDlgPrev;
	/**
	 * Shown while a page-requested preview streams; built once on first use and reused.
	 */
	private ProgressDialog mStreamingProgressDlg;

	/**
	 * Download progress dialog whose text MyHandler sets to the latest percent.
	 */
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	private WebView mWebView;

	/**
	 * previewPlayer streams URLs passed to audit; previewPlayerPrev plays the downloaded file from
	 * the options list. Both are released in onDestroy and cannot be used afterwards.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();

	/**
	 * The file every dialog acts on: audit stores the page's URL here and download stores the
	 * computed local path, so each call replaces what the previous one set.
	 */
	private String strMP3File;
	private MyHandler myHandler = new MyHandler();
	/**
	 * Index chosen in the ring-type list: 0 ringtone, 1 notification, 2 alarm, matching the switch
	 * in the OK handler.
	 */
	private int miSetType = 0;

	/**
	 * True while the activity was opened by a search intent; back clears it.
	 */
	private boolean bSearch = false;

	/**
	 * Read once when the instance is created, so a later change to DefUtils.strRingPath does not
	 * reach this field.
	 */
	private String mStrPath = DefUtils.strRingPath;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);

		dialog = new ProgressDialog(this);

		// Clearing the flag before stopping the threads lets the watcher loop exit and post its
		// failure message.
		dialog.setButton(this.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		Intent intent = getIntent();
		String action = intent.getAction();
		String query = null;

		// A search launch carries its text in the QUERY extra; when present, no page is loaded.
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
		// Shown before loading; onPageFinished dismisses it, or the search branch below does,
		// since no page is loaded there.
		webloaddlg.show();

		if (query != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			bSearch = false;
			mWebView.loadUrl("http://www.ringtones.example/ringtone/"
					+ this.getPackageName() + "/index1.html");
		}

		// Both branches return true, so the WebView never follows a link by itself: pages on the
		// http scheme and the ringtones host are loaded explicitly, and anything else, for example
		// an https link to the same host, is handed to ACTION_VIEW.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Foreign links open in an external app, own pages stay in the view
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringtones.example".equals(Uri.parse(url).getHost())) {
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
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach audit and download as methods of the object named apkshare.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

	}

	@Override
	protected void onDestroy() {
		// The flag is cleared first so the watcher threads stop polling, then downloads are
		// stopped and both players released.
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

		// Id 5 must match the case in onOptionsItemSelected that opens search.
		menu.add(0, 5, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is dropped and true is returned for every item.
		super.onOptionsItemSelected(item);
		// 判断单击的是哪个菜单项，并针对性的作出响应。
		switch (item.getItemId()) {
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			// Home reloads the same start page as onCreate.
			mWebView.loadUrl("http://www.ringtones.example/ringtone/"
					+ this.getPackageName() + "/index1.html");
			break;
		case 5:
			onSearchRequested();
			break;
		}

		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back first walks the web history; with none left it falls through to the default
			// handling in both branches, the search branch only clearing bSearch first.
			if (mWebView.canGoBack() == true) {
				mWebView.goBack();
				return true;
			} else if (bSearch) {
				bSearch = false;
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 结束系统
	 */
	public void quitSystem() {
		// OK finishes only this activity; Cancel just closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(this.getResources().getString(R.string.title_notice))
				.setMessage(
						this.getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								RingLibrary.this.finish();
							}
						})
				.setNegativeButton(
						this.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public boolean removeThread(Thread curThread) {
		// Returns false and leaves mThreadsList unchanged.
		return false;
	}

	public void stopAllThreads() {
		synchronized (mThreadsList) {
		// Live threads are asked to stop; finished ones are simply dropped when the list is
		// cleared, so each thread is stopped at most once through this list.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);

			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();

		}
	}

	public void DownloadFinished() {

		// Asks the media scanner to add the downloaded file to the media store.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));

		// Title is the name after the last slash with every underscore removed; a file saved as
		// song_-1234.mp3 is shown as song-1234.mp3.
		String strTitle = strMP3File.substring(
				strMP3File.lastIndexOf('/') + 1).replaceAll("_", "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(strTitle);
		builder.setItems(R.array.set_ring_option,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						switch (which) {
						case 0: // Set as ringtone
							// Calling onCreateDialog directly builds a fresh dialog each time
							// rather than a managed one, so miSetType restarts at 0 on every open.
							onCreateDialog(DIALOG_SETRING).show();
							break;
						case 1: // Assign to contact
							Log.i(TAG, "MyLibrary.this.strMP3File = "
									+ strMP3File);
							assingToContact(strMP3File);
							break;
						case 2:
							confirmDelete();// 删除媒体文件
							break;
						case 3:
							// Created on first play and reused; the title is reset below every
							// time because strMP3File may name a different file by then.
							if (mStreamingProgressDlgPrev == null) {
								mStreamingProgressDlgPrev = new ProgressDialog(
										RingLibrary.this);
								mStreamingProgressDlgPrev.setTitle(strMP3File
										.substring(
												strMP3File.lastIndexOf('/') + 1)
										.replaceAll("_", ""));
								mStreamingProgressDlgPrev
										.setIndeterminate(true);
								mStreamingProgressDlgPrev.setCancelable(true);
								mStreamingProgressDlgPrev
										.setButton(
												getString(R.string.btn_stop),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dlgInterface,
															int which) {
														previewPlayerPrev
																.stop();
														previewPlayerPrev
																.reset();

														// Message 20 makes MyHandler call DownloadFinished,
														// so stopping playback reopens the options list.
														Message m = new Message();
														m.what = 20;
														myHandler
																.sendMessageDelayed(
																		m, 0);
													}
												});
							}
							mStreamingProgressDlgPrev
									.setTitle(strMP3File.substring(
											strMP3File.lastIndexOf('/') + 1)
											.replaceAll("_", ""));
							mStreamingProgressDlgPrev.show();
							// prepare blocks, so loading runs on its own thread; the completion
							// listener is attached only after start.
							new Thread(new Runnable() {
								public void run() {
									try {
										previewPlayerPrev.reset();
										previewPlayerPrev
												.setDataSource(strMP3File);
										previewPlayerPrev.prepare();
										previewPlayerPrev.start();

										previewPlayerPrev
												.setOnCompletionListener(new OnCompletionListener() {
													public void onCompletion(
															MediaPlayer mediaPlayer) {
														try {
															mStreamingProgressDlgPrev
																	.dismiss();
															previewPlayerPrev
																	.reset();

															// Natural completion also posts 20, reopening the
															// options list.
															Message m = new Message();
															m.what = 20;
															myHandler
																	.sendMessageDelayed(
																			m, 0);
														} catch (Exception e) {
														}
													}
												});
									} catch (Exception e) {
										// A failed load just closes the dialog without reopening
										// the options.
										mStreamingProgressDlgPrev.dismiss();
									}
								}

							}).start();
							break;
						// Only indices 0 to 3 act; any other choice does nothing.
						default:
							break;
						}
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	protected static final int DIALOG_SETRING = 1;

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		case DIALOG_SETRING:
			// Reset to 0 to match the item checked by default in setSingleChoiceItems; only a tap
			// on another item changes it.
			miSetType = 0;// 默认设置铃声
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title)
					.setSingleChoiceItems(R.array.ring_types, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int which) {
									miSetType = which;
								}
							})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int which) {
									// 保存修改数据
									switch (miSetType) {
									case 0:// set ring
										File file = new File(strMP3File);
										// Nothing happens beyond a failure toast unless strMP3File
										// names an existing regular file.
										if (file.isFile() && file.exists()) {
											// The media row and the default point at the path
											// copyMP3 returns, not at the downloaded file.
											String dest = RingPreviewerActivity
													.copyMP3(RingLibrary.this,
															file, 1);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													dest);
											values.put(
													MediaStore.MediaColumns.TITLE,
													file.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													file.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE,
													true);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(MediaStore.Audio.Media.IS_MUSIC,
													false);

											// Removing any row with the same DATA path before
											// inserting keeps repeated choices of the same file
											// from piling up rows.
											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(dest);
											// 删除已经存在的记录
											getContentResolver().delete(uri, MediaStore.MediaColumns.DATA +
													"=?", new String[] { dest });

											uri = MediaStore.Audio.Media
													.getContentUriForPath(dest);
											Uri newUri = getContentResolver()
													.insert(uri, values);
											// The new row's URI becomes the system default
											// ringtone.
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
										break;
									case 1:// set notification
										File notificationFile = new File(strMP3File);
										if (notificationFile.isFile() && notificationFile.exists()) {
											// Unlike the ringtone branch, this copy is made with
											// the application context.
											String dest = RingPreviewerActivity
													.copyMP3(getApplicationContext(),
															notificationFile, 2);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													dest);
											values.put(
													MediaStore.MediaColumns.TITLE,
													notificationFile.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													notificationFile.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE,
													false);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													true);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													false);
											values.put(MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(dest);
											// 删除已经存在的记录
											getContentResolver().delete(uri,
													MediaStore.MediaColumns.DATA
															+ "=?",
													new String[] { dest });

											uri = MediaStore.Audio.Media
													.getContentUriForPath(dest);
											Uri newUri = getContentResolver()
													.insert(uri, values);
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
									case 2:// set alarm
										File alarmFile = new File(strMP3File);
										if (alarmFile.isFile() && alarmFile.exists()) {
											String dest = RingPreviewerActivity
													.copyMP3(getApplicationContext(),
															alarmFile, 4);
											ContentValues values = new ContentValues();
											values.put(MediaStore.MediaColumns.DATA,
													dest);
											values.put(
													MediaStore.MediaColumns.TITLE,
													alarmFile.getName());
											values.put(
													MediaStore.MediaColumns.SIZE,
													alarmFile.length());
											values.put(
													MediaStore.MediaColumns.MIME_TYPE,
													"audio/mp3");
											values.put(MediaStore.Audio.Media.IS_RINGTONE,
													false);
											values.put(
													MediaStore.Audio.Media.IS_NOTIFICATION,
													false);
											values.put(
													MediaStore.Audio.Media.IS_ALARM,
													true);
											values.put(MediaStore.Audio.Media.IS_MUSIC,
													false);

											Uri uri = MediaStore.Audio.Media
													.getContentUriForPath(dest);
											// 删除已经存在的记录
											getContentResolver().delete(uri,
													MediaStore.MediaColumns.DATA
															+ "=?",
													new String[] { dest });

											uri = MediaStore.Audio.Media
													.getContentUriForPath(dest);
											Uri newUri = getContentResolver()
													.insert(uri, values);
											RingtoneManager
													.setActualDefaultRingtoneUri(
															RingLibrary.this,
															RingtoneManager.TYPE_ALARM,
															newUri);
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
										break;
									default:
										break;
									}

								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						try {
							String strDir = strMP3File;
							// An empty path ends here with no toast.
							if (strDir.length() > 0) {
								// 要删除的文件全路径
								File file = new File(strDir);
								// 删除
								try {
									// The file is removed only if it exists as a regular file
									// inside the ring folder as DefUtils.isInRingFolder decides;
									// anything else shows the failure toast.
									if (file.isFile() && file.exists() && DefUtils.isInRingFolder(file)) {
										file.delete();
										Toast.makeText(RingLibrary.this,
												R.string.msg_del_success, 1000)
												.show();
									} else {
										Toast.makeText(RingLibrary.this,
												R.string.msg_del_fail, 1000)
												.show();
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
				});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	private void handleIntent(Intent intent) {
		// Only search intents post SEARCH_EVENT; the query text itself is read and not kept.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.getStringExtra(SearchManager.QUERY);
			Message m = new Message();
			m.what = SEARCH_EVENT;
			myHandler.sendMessageDelayed(m, 0);
		}
	}

	private final static int SEARCH_EVENT = 11;

	@Override
	public boolean onSearchRequested() {
		String noBundles = "search";
		// Opens the search box with the text search pre-selected so typing replaces it, no extra
		// app data, and local rather than global search.
		startSearch(noBundles, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// setIntent makes later getIntent calls see this new search intent instead of the launch
		// one.
		setIntent(intent);
		handleIntent(intent);
	}

	public void assingToContact(String strFileInput) {
		// Matches media rows whose DATA ends with the given path, since the pattern has a leading
		// % only.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + " like ?",
				new String[] { "%" + strFileInput }, null);
		Log.i(TAG, "strFile = " + strFileInput);
		// When found, the first row's column 0 becomes the id in an external audio URI handed to
		// ChooseContactActivity as intent data.
		if (cursor.getCount() > 0) {
			// 已在媒体库中，直接使用其记录
			cursor.moveToFirst();
			int id = cursor.getInt(0);
			cursor.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			// Otherwise a ringtone row is inserted first, after removing any row with the same
			// path, and its new URI is handed over the same way.
			cursor.close();
			// 不在媒体库中，先插入记录
			File destFile = new File(strFileInput);
			if (destFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,
						destFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
				values.put(MediaStore.MediaColumns.SIZE, destFile.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);

				Uri uri = MediaStore.Audio.Media.getContentUriForPath(destFile
						.getAbsolutePath());
				String absolutePath = destFile.getAbsolutePath();
				// 删除已经存在的记录
				getContentResolver().delete(uri,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { absolutePath });
				Uri newUri = getContentResolver().insert(uri, values);
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				// A missing file only shows a short error toast.
				Toast.makeText(this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}
	}

	/**
	 * Bridge object for page scripts; both methods overwrite strMP3File.
	 */
	class DemoJSInterface {

		public void audit(String strFile) {
			Log.i(TAG, "-----audit---------------------- " + strFile);

			// The URL itself is stored and later passed to setDataSource, so the preview streams
			// from the network.
			strMP3File = strFile;
			// Built once; its stop button halts and resets the player without reopening any menu.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg
						.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlgInterface,
									int which) {
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});
			}
			// Text after the last slash; with no slash lastIndexOf gives -1, so the whole string
			// is used.
			String strFileName = strFile.substring(strFile.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();

			// Preparing a network source can block, so it runs on a separate thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						previewPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									public void onCompletion(
											MediaPlayer mediaPlayer) {
										try {
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
											Log.i(TAG,
													"audit onCompletion called");
										} catch (Exception e) {
										}
									}
								});
					} catch (Exception e) {
						// Any failure, such as an unreachable URL, closes the dialog.
						mStreamingProgressDlg.dismiss();
						e.printStackTrace();
					}
				}
			}).start();

		}

		public void download(String strFileUrl) {

			QueryImgTask task = new QueryImgTask();

			Object[] arrObjects = new Object[3];
			arrObjects[0] = strFileUrl;

			// 分割参数，铃声下载到 strRingPath 下的版本目录里面去
			String strVersion = DefUtils
					.getAppVersion(getApplicationContext());

			// Downloads land in the current version's ring folder, the same folder SplashActivity
			// fills.
			String strMP3Local = DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator;

			String strFirstHalf = strFileUrl.substring(0,
					strFileUrl.lastIndexOf('/'));

			String strSecondHalf = strFileUrl.substring(strFileUrl
					.lastIndexOf('/') + 1);
			strMP3Local += strSecondHalf.replace(".", "_"
					+ strFirstHalf.hashCode() + ".");
			strMP3File = strMP3Local;

			// An already downloaded file skips the task and opens the options list directly.
			if (FileUtil.fileExist(strMP3File)) {
				DownloadFinished();
			} else {

				arrObjects[1] = strMP3Local;
				// The count is passed as a string because doInBackground parses it back with
				// Integer.parseInt into the first MultiDownloadNew argument.
				arrObjects[2] = String.valueOf(3);

				// If handled while bIndownload is still false, this message is ignored; the
				// SHOW_DIALOG sent from doInBackground then shows the dialog, its null text read
				// as 0%.
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);

				task.execute(arrObjects);
			}
		}

	}

	/**
	 * Raw AsyncTask whose params are the remote URL, the local path and the numeric argument as a
	 * string.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * Not the AsyncTask callback, since its signature differs; the watcher thread calls it
		 * directly every 200 ms, so it posts percent text to MyHandler, or dismisses the dialog
		 * once bIndownload is cleared.
		 */
		protected void onProgressUpdate(final int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
			} else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}

		}

		@Override
		protected Object doInBackground(Object[] params) {
			bIndownload = true;
			String bookFolderTMP = DefUtils.strRingTemp;

			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(bookFolderTMP);

			String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					bookFolderTMP);

			// Registered under the list lock before starting, so a cancel that follows can reach
			// it through stopAllThreads.
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();

			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// 监视进度
			Thread tdDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					long iStartTime = (new Date()).getTime();
					// Loops until the percent reaches 100 or bIndownload is cleared; an interrupt
					// posts what -1, which handleMessage only logs, and polling continues.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							// 作为达到该线程更新 percent 数字
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// 如果是完全下载好就发送成功的消息给主线程，否则就做失败处理
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;

					} else {
						// Cancelled or incomplete downloads end with message -2, which dismisses
						// the dialog again on the UI thread.
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			// Returns at once; completion is reported only by the watcher thread, not by
			// onPostExecute.
			return true;
		}
	}

	/**
	 * Created as a field while the activity is constructed, so it handles messages on that
	 * thread's looper, the main one for activities.
	 */
	class MyHandler extends Handler {
		/**
		 * Only NOTIFY_DATA, SHOW_DIALOG and DISMISS_DIALOG have cases in handleMessage; it also
		 * handles the bare codes -2 and 20.
		 */
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		/**
		 * 消息通知
		 */
		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		/**
		 * 显示消息提示框对话框
		 */

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		/**
		 * 消失消息提示框对话框
		 */

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		/**
		 * 根据消息类型更新进度条
		 * 
		 * @param msg
		 */
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			switch (msg.what) {
			case -2:
				dialog.dismiss();
				break;
			case NOTIFY_DATA:
				// Closes progress, shows a bottom toast and opens the options list for the
				// finished file.
				if (dialog != null) {
					// 关闭下载对话框
					dialog.dismiss();

					Toast toast = Toast.makeText(RingLibrary.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();

				}
				break;
			case SHOW_DIALOG: {
				Log.i(TAG, " show called 1 ");
				// The check on bIndownload keeps late percent messages from reopening the dialog
				// after a cancel.
				if (dialog != null && bIndownload) {

					String strMsg = (String) msg.obj;
					if (strMsg == null) {
						strMsg = "0%";
					}

					Log.i(TAG, " show called 2 ");
					// A message with obj 45% shows Loading 45%.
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
			}
				break;
			case 20:
				// Reopens the options list after a preview ends or is stopped.
				DownloadFinished();
				break;
			}
			super.handleMessage(msg);
		}
	}

}
