/*
 * Shows a web catalogue of ringtones in a WebView and exposes a JavaScript object named "apkshare"
 * whose audit method streams a preview and whose download method fetches a file into a per-version
 * local folder. A download runs as a MultiDownloadNew thread kept in mThreadsList, while a polling
 * thread posts its progress to MyHandler, which updates the shared progress dialog and calls
 * DownloadFinished when the file is complete. DownloadFinished opens a menu that sets the file as
 * ringtone, notification or alarm, assigns it to a contact, deletes it or previews it. All these
 * actions read strMP3File, the current file path, so each audit or download call changes the file
 * they act on.
 */
package com.quarilio.baby.ring;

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

import com.quarilio.baby.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity {

	private static final String TAG = "MyLibrary";
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private WebView mWebView;
	private ProgressDialog webloaddlg, dialog;
	/**
	 * Holds a remote URL after audit and a local path after download; the menu actions read it
	 * when tapped, not when the menu opened.
	 */
	private String strMP3File ;
	/**
	 * Guarded by its own monitor, because the task's background thread adds to it while
	 * stopAllThreads iterates and clears it on the UI thread.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Volatile because the polling thread reads it in its loop while the UI thread clears it;
	 * clearing it ends that loop within about one 200 ms sleep.
	 */
	private volatile boolean bIndownload = false;
	/**
	 * Row chosen in the type picker: 0 ringtone, 1 notification, 2 alarm, as the switch in
	 * onCreateDialog maps them.
	 */
	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath = DefUtils.strRingPath;
	private MyHandler myHandler = new MyHandler();
	private MediaPlayer previewPlayer = new MediaPlayer();
	/**
	 * A second player keeps the local preview from resetting the streaming preview of audit, and
	 * the reverse.
	 */
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_library);
		dialog = new ProgressDialog(this);
		// Clearing the flag first stops the polling thread from posting more progress before the
		// download threads are stopped.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});
		Intent queryIntent = getIntent();
		String str = queryIntent.getAction();
		String query = null;
		if (Intent.ACTION_SEARCH.equals(str)) {
			query = queryIntent.getStringExtra(SearchManager.QUERY);
		}
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings websettings = mWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setSavePassword(false);
		websettings.setSaveFormData(false);
		websettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		// A search intent with a query loads no page, so the loading dialog is closed at once.
		if (query != null) {
			bSearch = true;
			webloaddlg.dismiss();
		} else {
			this.bSearch = false;
			mWebView.loadUrl("http://www.ringtones.example/ringtone/" + getPackageName()
					+ "/index1.html");
		}
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				// links outside the ringtone site open in an external viewer
				if (!"http".equals(Uri.parse(url).getScheme()) || !"www.ringtones.example".equals(Uri.parse(url).getHost())) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,
							uri);
					startActivity(intent);
				} else {
					System.out.println(url);
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page, including later navigations; the loading dialog is shown
				// only once, in onCreate.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});
		DemoJSInterface demoJSInterface = new DemoJSInterface();
		// Page scripts call audit and download on this object under the name "apkshare".
		mWebView.addJavascriptInterface(demoJSInterface, "apkshare");
	}

	@Override
	protected void onDestroy() {
		bIndownload = false;
		// Stopping the downloads before releasing the players ends the polling loop and the worker
		// threads along with the activity.
		stopAllThreads();
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apk_menu, menu);
		// The id Menu.FIRST + 4 must match the case label in onOptionsItemSelected that starts the
		// search.
		menu.add(0, Menu.FIRST + 4, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case Menu.FIRST + 4:
			onSearchRequested();
			break;
		case R.id.refresh:
			mWebView.reload();
			break;
		case R.id.home:
			mWebView.loadUrl("http://www.ringtones.example/ringtone/" + getPackageName()
					+ "/index1.html");
			break;
		}
		// Always true, so every item counts as handled, whatever super returned.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the WebView history; only on its first page does the key fall
			// through to the default handling.
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
			if (this.bSearch) {
				this.bSearch = false;
				return super.onKeyDown(keyCode, event);
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unused")
	class DemoJSInterface {
		/**
		 * Called from page script with a remote audio URL. It reuses one lazily built spinner and
		 * plays on a new thread, since prepare on a stream blocks until data is buffered.
		 */
		public void audit(String url) {
			Log.i(TAG, "-----audit---------------------- " + url);
			strMP3File = url;
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
				mStreamingProgressDlg
						.setMessage(getString(R.string.tip_get_stream));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The Stop button resets the player, so the next preview can call
								// setDataSource from the idle state.
								previewPlayer.stop();
								previewPlayer.reset();
								Log.i(TAG, "audit onClick");
							}
						});

			}
			// The title is the last path segment, so ".../tones/bell.mp3" gives "bell.mp3"; with
			// no slash, lastIndexOf gives -1 and the whole string is used.
			String strFileName = url
					.substring(url.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.i(TAG, "strMP3File = " + strMP3File);
						// reset puts the player in the idle state that setDataSource needs, even
						// if an earlier preview is still playing.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();
						// When playback ends, the listener closes the spinner and resets the
						// player for the next call.
						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(
											MediaPlayer mediaplayer) {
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

		/**
		 * Works out a local path for the URL, reuses the file if it already exists, or else starts
		 * a download task with three worker threads.
		 */
		public void download(String url) {
            QueryImgTask queryImgTask = new QueryImgTask();
            Object[] taskParams = new Object[3];
            taskParams[0] = url;
            String strVersion = DefUtils.getAppVersion(getApplicationContext());
            // Files go under a "version" folder named after the app version, so each version keeps
            // its own downloads.
            String strMP3Local = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
            String urlDir = url.substring(0, url.lastIndexOf('/'));
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            // Every dot gets the hash of the URL's folder before it: if that hash is 123,
            // "song.mp3" becomes "song_123.mp3", and "my.song.mp3" becomes "my_123.song_123.mp3",
            // so the same name from two folders gives two files.
            fileName = fileName.replace(".", "_" + urlDir.hashCode() + ".");
            strMP3Local = strMP3Local + fileName;
            strMP3File = strMP3Local;
            // An existing file skips the network and goes straight to the options menu.
            if (FileUtil.fileExist(strMP3File)) {
                DownloadFinished();
            } else {
                taskParams[1] = strMP3Local;
                // Task parameters: [0] remote URL, [1] local path, [2] thread count as a string,
                // parsed back in doInBackground.
                taskParams[2] = String.valueOf(3);
                Message message = new Message();
                message.what = MyHandler.SHOW_DIALOG;
                message.obj = "0%";
                myHandler.sendMessageDelayed(message, 0);
                queryImgTask.execute(taskParams);
            }
		}
	}

	public boolean removeThread(Thread t) {
		return false;
	}

	public void stopAllThreads() {
		synchronized (mThreadsList) {

		for (int iIndex = 0; iIndex < mThreadsList.size(); ++iIndex) {
			MultiDownloadNew tmp = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (tmp != null && tmp.isAlive()) {
				tmp.stopRun();
			}
		}
		mThreadsList.clear();
		}
	}

	public void DownloadFinished() {
		// The media scanner broadcast asks for the new file to be indexed in the media store,
		// which assingToContact then queries by path.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
        sendBroadcast(intent);
		
		// Every underscore is removed, so "song_123.mp3" is titled "song123.mp3", and underscores
		// in the original name vanish too.
		String strTitle = strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", "");

		AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle(strTitle);
		// Each row index picks a branch: 0 the type picker, 1 assign to a contact, 2 delete, 3
		// local preview.
		ad.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Calling onCreateDialog directly builds a fresh picker each time, so
					// miSetType starts again at 0.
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
					// The preview dialog is built once, but its title is set again below because
					// strMP3File may have changed since then.
					if (mStreamingProgressDlgPrev == null) {
						mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
						mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
						mStreamingProgressDlgPrev.setIndeterminate(true);
						mStreamingProgressDlgPrev.setCancelable(true);
						mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										previewPlayerPrev.stop();
										previewPlayerPrev.reset();
										Message message = new Message();
										// Code 20 makes the handler call DownloadFinished, so the
										// options menu opens again after Stop.
										message.what = 20;
										myHandler.sendMessageDelayed(message, 0);
									}
								});
					}
					mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/')+1).replaceAll("_", ""));
					mStreamingProgressDlgPrev.show();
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
													MediaPlayer mediaplayer) {
												try {
													mStreamingProgressDlgPrev
															.dismiss();
													previewPlayerPrev.reset();
													Message message = new Message();
													// Code 20 reopens the options menu once the preview
													// ends as well.
													message.what = 20;
													myHandler.sendMessageDelayed(message, 0);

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
				}
			}
		});
		AlertDialog alert = ad.create();
		alert.show();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            miSetType = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(R.string.ring_picker_title);
            // Row 0 starts selected, which matches miSetType being reset to 0 just above.
            builder.setSingleChoiceItems( R.array.ring_types, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    miSetType = which;
                }
            }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (miSetType) {
                        case 0:
                            // Each of the three branches copies the file with copyMP3 for its
                            // type, removes any media row with the same path, inserts a row
                            // flagged only for that type and makes the new URI the system default
                            // for that type.
                            File ringFile = new File(strMP3File);
                            if (ringFile.isFile() && ringFile.exists()) {
                                String strDest = RingPreviewerActivity.copyMP3(RingLibrary.this, ringFile, RingtoneManager.TYPE_RINGTONE);
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, strDest);
                                values.put(MediaStore.MediaColumns.TITLE, ringFile.getName());
                                values.put(MediaStore.MediaColumns.SIZE, ringFile.length());
                                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
                                // Deleting before inserting leaves one media row for the path even
                                // when the same file is set several times.
                                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { strDest });
                                
                                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
                                newUri = getContentResolver().insert(newUri, values);
                                // insert returns the new row's content URI, which is the value
                                // stored as the default.
                                RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_RINGTONE, newUri);
                                Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success, 1000).show();
                            } else {
                                Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed, 1000).show();
                            }
                            break;
                        case 1:
                            File notificationFile = new File(strMP3File);
                            if (notificationFile.isFile() && notificationFile.exists()) {
                            	String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), notificationFile, RingtoneManager.TYPE_NOTIFICATION);
                            	ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, strDest);
                                values.put(MediaStore.MediaColumns.TITLE, notificationFile.getName());
                                values.put(MediaStore.MediaColumns.SIZE, notificationFile.length());
                                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
                                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { strDest });
                                
                                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
                                newUri = getContentResolver().insert(newUri, values);
                                RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
                                Toast.makeText(RingLibrary.this, R.string.tip_set_notification_success, 1000).show();
                            } else {
                            	Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed, 1000).show();
                            }
                            break;
                        case 2:
                            File alarmFile = new File(strMP3File);
                            if (alarmFile.isFile() && alarmFile.exists()) {
                            	String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), alarmFile, RingtoneManager.TYPE_ALARM);
                            	ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DATA, strDest);
                                values.put(MediaStore.MediaColumns.TITLE, alarmFile.getName());
                                values.put(MediaStore.MediaColumns.SIZE, alarmFile.length());
                                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
                                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { strDest });
                                
                                Uri newUri = MediaStore.Audio.Media.getContentUriForPath(strDest);
                                newUri = getContentResolver().insert(newUri, values);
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
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Cancel */
                }
            });
            return builder.create();
        }
        return null;
    }

	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String strDir = strMP3File;
							// An empty path does nothing; otherwise only a regular file that
							// DefUtils.isInRingFolder accepts is deleted.
							if (strDir.length() > 0) {
								File mdirFile = new File(strDir);
								try {
									if (mdirFile.isFile() && mdirFile.exists() && DefUtils.isInRingFolder(mdirFile)) {
										mdirFile.delete();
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
				});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setCancelable(true);
		builder.show();
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.getStringExtra(SearchManager.QUERY);
			Message message = new Message();
			message.what = 11;
			myHandler.sendMessageDelayed(message, 0);
		}
	}

	@Override
	public boolean onSearchRequested() {
		String strText = "search";
		// Opens the search box with "search" as its text, selected so typing replaces it, with no
		// app data and not as a global search.
		startSearch(strText, true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "MyLibrary.onNewIntent invoked!");
		// handle the search Intent
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Finds the media row whose path ends with the given path, using the pattern "%" plus the
	 * path, and takes column 0 of the first match as the row id appended to the audio content URI.
	 */
	public void assingToContact(String strFileInput) {
		Cursor cursor = getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null,
						new StringBuilder(MediaStore.MediaColumns.DATA)
								.append(" like ?").toString(),
						new String[] { "%" + strFileInput }, null);
		Log.i(TAG, "strFile = " + strFileInput);
		// A file already in the index is passed on by its row URI; otherwise a row flagged as
		// ringtone is inserted and its new URI is passed to ChooseContactActivity as the intent
		// data.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int iIndex = cursor.getInt(0);
			cursor.close();
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, iIndex + "");
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setClass(this, ChooseContactActivity.class);
			startActivity(intent);
		} else {
			cursor.close();
			File destFile = new File(strFileInput);
			if (destFile.exists()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(MediaStore.MediaColumns.DATA,
						destFile.getAbsolutePath());
				contentValues.put(MediaStore.MediaColumns.TITLE,
						destFile.getName());
				contentValues.put(MediaStore.MediaColumns.SIZE,
						destFile.length());
				contentValues.put("mime_type", "audio/mp3");
				contentValues.put("is_alarm", false);
				contentValues.put("is_notification", false);
				contentValues.put("is_ringtone", true);
				contentValues.put("is_music", false);
				Uri uri = MediaStore.Audio.Media
						.getContentUriForPath(destFile.getAbsolutePath());
				String strPath = destFile.getAbsolutePath();
				// Any row with the same path is removed first, so the insert leaves a single
				// entry.
				getContentResolver().delete(uri,
						new StringBuilder(MediaStore.MediaColumns.DATA)
								.append("=?").toString(),
						new String[] { strPath });
				Uri newUri = getContentResolver().insert(uri, contentValues);
				Intent intent = new Intent();
				intent.setData(newUri);
				intent.setClass(this, ChooseContactActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, "error", 1000).show();
				Log.i(TAG, "error");
			}
		}

	}

	/**
	 * doInBackground only starts the worker and a polling thread and then returns; progress and
	 * completion arrive later through MyHandler messages.
	 */
	class QueryImgTask extends AsyncTask {

		/**
		 * An int overload called straight from the polling thread, not through publishProgress; it
		 * turns each percentage into a SHOW_DIALOG message so the dialog is updated on the
		 * handler's thread.
		 */
		protected void onProgressUpdate(int progress) {
			if (bIndownload == false) {
				dialog.dismiss();
			} else {
				Message message = new Message();
				message.what = MyHandler.SHOW_DIALOG;
				message.obj = progress + "%";
				myHandler.sendMessageDelayed(message, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The flag is set on the task's thread, so until it runs, SHOW_DIALOG messages leave
			// the dialog unshown.
			bIndownload = true;
			String tmpPath = DefUtils.strRingTemp;
			int iThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(tmpPath);

			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(iThread,
					(String) params[0], (String) params[1], tmpPath);
			synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
			multiDownload.start();
			// With a null obj, the handler shows "Loading 0%".
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {

				@Override
				public void run() {

					new Date().getTime();
					// Checks the percentage every 200 ms: a reading of 40 posts "40%" and the
					// dialog reads "Loading 40%". The loop ends at 100 or when the flag is
					// cleared.
					while ((multiDownload.getPercntInt() < 100) && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message message = new Message();
							message.what = -1;
							myHandler.sendMessage(message);

						}
					}
					Message message = new Message();
					// Only a full 100 with the flag still set counts as success; obj carries the
					// local path.
					if ((multiDownload.getPercntInt() == 100) && bIndownload) {

						message.what = MyHandler.NOTIFY_DATA;
						message.obj = strObj;
					} else {
						message.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(message);
				}
			});
			tdDownload.start();
			return true;
		}

	}

	/**
	 * Created as a field while the activity is constructed, so it handles messages on that
	 * thread's looper.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "paramMessage.what: " + msg.what);
			// Codes in use: -2 and 7 close the dialog, 6 shows progress, 1 ends the download, 20
			// reopens the options menu.
			switch (msg.what) {
			case DISMISS_DIALOG:
				Log.i(TAG, " dismiss called 1 ");
				if (dialog != null) {
					Log.i(TAG, " dismiss called 2");
					dialog.dismiss();
				}
				break;
			case -2://error
				dialog.dismiss();
				break;
			case SHOW_DIALOG:
				Log.i(TAG, " show called 1 ");
				// Progress is shown only while the flag is set, so late messages after a cancel do
				// not reopen the dialog.
				if (dialog != null && bIndownload) {
					String obj = (String) msg.obj;
					if (obj == null) {
						obj = "0%";
					}
					Log.i(TAG, " show called 2 ");
					dialog.setMessage("Loading " + obj);
					dialog.show();
				}
				break;
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
					Toast tst = Toast.makeText(RingLibrary.this,
							R.string.tip_download_end,
							2000);
					tst.setGravity(Gravity.BOTTOM, 0, 0);
					tst.show();
					// DownloadFinished reads strMP3File, which download already set to this same
					// local path.
					DownloadFinished();
				}
				break;
			case 20:
				DownloadFinished();
				break;
			}
			super.handleMessage(msg);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

	}
}
