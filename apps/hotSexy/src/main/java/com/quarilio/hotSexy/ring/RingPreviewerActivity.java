/*
 * Plays a list of local audio files one at a time and lets the user step through them, delete the
 * current file, or install it as the ringtone, notification sound, alarm or a contact's ringtone.
 * The list and starting index come from the launching Intent, and miCurIndex picks the entry whose
 * "_dir" path is played and whose "_title" is shown. Loading and playback run on worker threads
 * that lock the activity, while one polling thread reads the player position every second and
 * posts the time text to MyHandler, which owns the two time labels. Each navigation or deletion
 * first measures the new track's duration, then sends message 2 to reset the labels, then calls
 * updateView, which changes the wallpaper and starts playback. Installing copies the file into a
 * per-type folder, registers it in MediaStore and sets the returned URI as the default.
 */
package com.quarilio.hotSexy.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.hotSexy.R;
import com.quarilio.hotSexy.SplashActivity;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingPreviewerActivity extends Activity {

	/**
	 * Each map is read for "_dir", the file path, and "_title", the display name; whenever the
	 * list is non-empty, miCurIndex must be a valid index into it.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	// player
	private MediaPlayer previewPlayer;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnDelete;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnSet;

	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;

	// position index
	private int miCurIndex;
	/**
	 * Choice from the set-as dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact.
	 */
	private int miSetType;
	/**
	 * When true, play() resumes the prepared player with start() instead of loading the file
	 * again.
	 */
	private boolean mbPause = false;
	/**
	 * Formatted length of the current track, or "" when it could not be measured; message 2 copies
	 * it into mTvEnd.
	 */
	private String mstrCurTotalTime;
	private static final String TAG = "RingPreviewerActivity";

	private ProgressBar mProgressBar;
	/**
	 * Created in initView but started only by the first successful play(); onDestroy interrupts
	 * and joins it.
	 */
	private Thread mProgressThread = null;
	private MyHandler mMyHandler;
	private Animation animation;
	private LinearLayout bkLayout;
	private Bitmap bmpBK;

	/**
	 * Absolute paths of the wallpapers for the current app version; iWallPos indexes into it and
	 * is saved through AppPreference.
	 */
	private ArrayList<String> wallList;

	private int iWallPos;
	AdView adView;

	/**
	 * Must run after previewPlayer and mMyHandler exist, because it attaches player listeners and
	 * calls getCurPlayerDuration, which reads mlist at miCurIndex.
	 */
	private void initView() {
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);
		mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);
		mTvName = (TextView) findViewById(R.id.tv_song_name);

		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		
		// initial ImageButton
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);

		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// updateView hides this button at index 0, which keeps the decrement in range.
				miCurIndex--;
				if (mbPause) {
					mbPause = false;
				}
				// Measured before message 2 so the handler shows the new total; the call also
				// stops current playback and leaves the player reset.
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// updateView hides this button on the last entry, which keeps the increment in
				// range.
				miCurIndex++;
				if (mbPause) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});

		mBtnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlay();
				// onCreateDialog is called directly, so a new dialog is built on every click.
				onCreateDialog(1).show();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlay();
				confirmDelete();
			}
		});

		mBtnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlayControl();
			}
		});

		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// The bar is forced full on a 0–100 scale whatever the track length was;
					// play() sets the real maximum again on the next load.
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					// Returns the player to idle, so the next play() must call setDataSource
					// again.
					previewPlayer.reset();
					// Change play and stop button UI
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				} catch (Exception e) {
				}
			}
		});

		// listen to BufferingUpdate
		previewPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						try {
							if (!mbPause) {
								// Scales the percentage to the bar's range: 40 percent with a max
								// of 30000 ms gives 12000. The long cast keeps percent times max
								// from overflowing int.
								mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
							}
						} catch (Exception e) {
						}
					}
				});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// Each second it reads the position in ms, sets the progress (the bar's max is the
		// duration in ms from play()), and posts the elapsed text. It returns only when sleep is
		// interrupted, as onDestroy does.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);

					// update the msg of displayTime
					Message message = new Message();
					// what 1 tells MyHandler to show obj as the elapsed time.
					message.what = 1;

					if (mstrCurTotalTime.length() > 0) {
						// A position of 65400 ms is passed as 65 whole seconds.
						message.obj = OtherUtil
								.FormatDuration((iSeconds / 1000));
					} else {
						message.obj = OtherUtil
								.FormatDuration((iSeconds / 1000));
					}
					mMyHandler.sendMessage(message);

					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
			}
		});

		// Uses the ad unit at index 1 of the splash list, so the banner is added only when that
		// list has at least two entries.
		int iIndex = 1;
		if (SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}

	/**
	 * Locks the same monitor as play()'s worker, so a stop cannot run in the middle of
	 * setDataSource or prepare. It acts, buttons included, only while the player is playing.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			// initial the UI
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	private void updateView() {
		// Each call shows the wallpaper after iWallPos, so every track change also changes the
		// background.
		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0) {
			// For three entries: index 0 shows only next, index 1 shows both, index 2 shows only
			// prev.
			if (miCurIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
			} else {
				mBtnPrev.setVisibility(View.VISIBLE);
			}

			if (miCurIndex < mlist.size() - 1) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
			}

			String strTitle = (String) mlist.get(miCurIndex).get(
					"_title");
			mTvName.setText(strTitle);
			play();
		} else {
			// With no entries nothing is played and every control that needs a current entry is
			// hidden.
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		bkLayout.startAnimation(animation);
	}

	/**
	 * Loads the file only to read its length: prepare, read the duration in ms, reset to idle,
	 * then format whole seconds. If prepare fails or the state is wrong it returns "" with the
	 * player reset. The caller must make sure the list is non-empty and the index valid.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {
			// setDataSource needs an idle player, so any playing track is stopped and reset first.
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}

		return "";
	}

	// start play
	private void play() {
		// The buttons change at once on the UI thread, and the slow load runs on a new thread.
		mBtnPlay.setVisibility(View.INVISIBLE);
		// show stop button
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Serializes with stopPlay, getCurPlayerDuration and onDestroy, so two threads
				// never drive the player at once.
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex)
								.get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration(); // ms
						// An unknown length comes back negative; it is clamped so the bar's max is
						// never below 0.
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil
								.FormatDuration((iduration / 1000));
						// A Thread can be started only once; checking for NEW starts the poller on
						// the first successful load and skips it afterwards.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// Reset returns the player to idle so a later setDataSource can succeed; a
						// failure of the reset itself is ignored.
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// This code runs on the worker thread, so the button change is posted to the
					// UI thread through the handler.
					mMyHandler.post(new Runnable() {
						public void run() {
							mBtnPlay.setVisibility(View.VISIBLE);
							mBtnStop.setVisibility(View.INVISIBLE);
						}
					});
				}
				}
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = this.getIntent();

		// Without "cur_index" playback starts at the first entry.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The wallpaper folder is strWallPath followed by "version", the app version and a
		// separator.
		String curVerWallPath = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		wallList = getWalls(curVerWallPath);

		// The stored position is the last wallpaper shown; updateView moves on to the next one.
		iWallPos = AppPreference.getWallPos();

		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		// Gives the field a non-null value before initView replaces it with the measured duration.
		mstrCurTotalTime = "";
		initView();
		updateView();
		bkLayout.startAnimation(animation);
	}

	private void confirmDelete() {
		// An empty path shows the failure toast at once and no dialog.
		String strSong = (String) mlist.get(miCurIndex)
				.get("_dir");
		if (strSong.length() <= 0) {
			Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingPreviewerActivity.this)
					.setTitle(R.string.title_notice).setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								String strDir = (String) mlist.get(miCurIndex)
										.get("_dir");
								Log.i(TAG, "confirmDelete: " + strDir);
								if (strDir.length() > 0) {
									File file = new File(strDir);
									try {
										if (file.isFile() && file.exists()) {
											// When delete() returns false the entry stays in the
											// list and nothing else changes.
											if (!file.delete()) {
												Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
												return;
											}
											Toast.makeText(
													RingPreviewerActivity.this,
													R.string.msg_del_success,
													1000).show();
										} else {
											// A path that is not an existing file still shows the
											// failure toast, and the entry is then removed from
											// the list.
											Toast.makeText(
													RingPreviewerActivity.this,
													R.string.msg_del_fail, 1000)
													.show();
										}
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_fail, 1000)
												.show();
									}
									// Clamps the index after removal: deleting index 2 of 3 gives
									// size 2 and index 1. Deleting the only entry gives index -1,
									// which is read neither by the empty-list branch here nor by
									// updateView.
									mlist.remove(miCurIndex);
									if (miCurIndex < 0) {
										miCurIndex = 0;
									}
									if (miCurIndex >= mlist.size()) {
										miCurIndex = mlist.size() - 1;
									}

									mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
									mMyHandler.sendEmptyMessage(2);
									updateView();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setCancelable(true).show();
		}
	}

	/**
	 * Unlike stopPlay, this resets the buttons and clears the pause flag even when nothing is
	 * playing.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingPreviewerActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			// Reset so the highlighted item and the stored choice agree when the dialog opens.
			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							miSetType = whichButton;
						}
					});

			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String strFile;
					File file;
					switch (miSetType) {
					case 0: {
						strFile = (String) mlist.get(miCurIndex).get(
								"_dir");
						file = new File(strFile);
						// The && order calls addAndSetRingtone only for an existing regular file;
						// a missing file skips the copy and shows the failure toast.
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_ringtone_success, 1000)
									.show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = "
									+ file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_ring_failed, 1000).show();
						}
					}
						break;

					case 1: {
						strFile = (String) mlist.get(miCurIndex).get(
								"_dir");
						file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file,
									RingtoneManager.TYPE_NOTIFICATION)) {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_notification_success, 1000)
									.show();
							Log.i(TAG, miSetType
									+ "  ringtone file.getAbsolutePath() = "
									+ file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_notification_failed, 1000)
									.show();
						}
					}
						break;

					case 2: {
						strFile = (String) mlist.get(miCurIndex).get(
								"_dir");
						file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_alarm_success, 1000)
									.show();
							Log.i(TAG, miSetType
									+ "  ringtone file.getAbsolutePath() = "
									+ file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_alarm_failed, 1000).show();
						}
					}
						break;

					case 3:
						// Registers the file as a ringtone-type entry and hands its URI to the
						// contact chooser.
						assingToContact();
						break;

					default:
						break;
					}
				}
			});

			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Returns true only when MediaStore gave back a URI, and in that case that URI becomes the
	 * system default for iType.
	 */
	private boolean addAndSetRingtone(File file, int iType) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, iType);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(
					RingPreviewerActivity.this, iType, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Copies the file, checks that the copy has the source's size, and rebuilds its MediaStore row
	 * with only the chosen category flag true. It returns null on a size mismatch, an exception or
	 * a failed insert.
	 */
	private Uri addRingtone(File file, int iType) {
		Uri uri = null;
		try {
			String strDest = RingPreviewerActivity.copyMP3(
					getApplicationContext(), file, iType);
			
			File destFile = new File(strDest);
			// The length match is the only check that the copy finished; a destination that does
			// not exist reports length 0.
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA,
					destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues
					.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// Any other type leaves all four flags unset in the row.
			if (RingtoneManager.TYPE_ALARM == iType) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (RingtoneManager.TYPE_NOTIFICATION == iType) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (RingtoneManager.TYPE_RINGTONE == iType) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri contentUri = MediaStore.Audio.Media
					.getContentUriForPath(destFile.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();
			// Removes any row with the same path first, so installing the same file again leaves
			// one row.
			this.getContentResolver().delete(contentUri,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { absolutePath });
			uri = this.getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
	             
	/**
	 * Builds strRingPath, then "version", the app version and a per-type folder, then the file
	 * name: a ringtone "a.mp3" goes under ringtone/a.mp3, and an unknown type goes directly under
	 * the version folder. Copy errors are caught and printed and the path is returned anyway, so
	 * callers must check the result.
	 */
	public static String copyMP3(Context context, File sourceFile, int type) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest = strDest + "ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest = strDest + "notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest = strDest + "alarm/";
			break;
		default:
			break;
		}
		strDest = strDest + sourceFile.getName();
		
		try {
			File file = new File(strDest);
			// Creates the whole folder chain on first use of each type.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(sourceFile.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops and resets the player before the default handling, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops the preview, registers a copy of the current file as a ringtone-type entry, and opens
	 * ChooseContactActivity with its URI as the Intent data; a null URI or a failed start shows
	 * "error".
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File file = new File(strFile);
		Uri ringtoneUri = addRingtone(file, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this,
						ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			} else {
				Toast.makeText(RingPreviewerActivity.this, "error", 1000)
						.show();
			}
		} catch (Exception e) {
			Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		// Stops playback whenever the activity leaves the foreground.
		stopPlayControl();
		// save the wall position;
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Taking the activity lock waits for any running load to finish first. The interrupt wakes
		// the poller from sleep so it returns, and the join waits for it, so it never reads a
		// released player.
		synchronized (this) {
			mProgressThread.interrupt();
			try {
				mProgressThread.join();
			} catch (InterruptedException e) {
			}
			previewPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Matches .jpg and .jpeg in any letter case; a missing folder or a null listing gives an empty
	 * list, and the order is whatever listFiles returns.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return (strLowerName.endsWith(".jpg") || strLowerName
							.endsWith(".jpeg"));
				}
			});

			if (fSubs != null)
			for (File file : fSubs) {
				lstWalls.add(file.getAbsolutePath());
			}
		}
		return lstWalls;
	}

	private void changeBackground(int pos) {
		// Moves to pos plus one, wrapping around: pos 4 with five wallpapers shows index 0.
		int next = pos + 1;
		// The old bitmap is recycled before a new one is decoded, so at most one background bitmap
		// is held.
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size() > 0) {
			iWallPos = next % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// The layout has width 0 before its first layout pass, as in onCreate, so the screen
			// width is used instead.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				iWidth = dm.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}

		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			// With no wallpapers, or a decode that returned null, the background is cleared.
			bkLayout.setBackgroundDrawable(null);
		}
	}

	/**
	 * Created in onCreate on the UI thread and bound to its looper, so label updates posted from
	 * the worker and poller threads run there. what 1 shows obj as the elapsed time; what 2 resets
	 * it to "0:00" and shows mstrCurTotalTime as the total.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				if (mTvTime != null) {
					mTvTime.setText((String) msg.obj);
				}
				break;
			}
			case 2:
				if (mTvTime != null) {
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
