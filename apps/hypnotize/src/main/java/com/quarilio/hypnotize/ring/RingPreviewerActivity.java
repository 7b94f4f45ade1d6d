/*
 * Previews local audio files passed in by intent, one at a time. The user can step through them,
 * play or stop the current file, delete it, or install it as ringtone, notification, alarm or
 * contact ringtone. onCreate reads the list and index, initView wires the listeners and builds the
 * progress thread, and updateView shows the current entry and calls play(). Playback is prepared
 * on short worker threads that lock on the activity, as stopPlay and getCurPlayerDuration do, so
 * the shared MediaPlayer is not prepared and reset at once. Time labels reach the UI through
 * MyHandler messages 1 and 2, and each updateView also cycles the background image.
 */
package com.quarilio.hypnotize.ring;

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
import com.quarilio.hypnotize.R;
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
	private static final String TAG = "RingPreviewerActivity";

	/**
	 * One MediaPlayer serves both duration probing and playback; each new setDataSource relies on
	 * an earlier reset (stopPlay, completion, or the probe's own reset) having returned it to the
	 * idle state.
	 */
	private MediaPlayer previewPlayer;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnDelete;
	private ImageButton mBtnSet;

	private LinearLayout bkLayout;
	/**
	 * Kept so changeBackground can recycle the old bitmap before decoding the next one.
	 */
	private Bitmap bmpBK;

	private MyHandler mMyHandler;

	/**
	 * Each entry holds "_title" (shown name) and "_dir" (file path) and is read at miCurIndex;
	 * deletion removes entries from this list in place.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;

	/**
	 * Choice from the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact; reset to 0 each
	 * time the dialog is built.
	 */
	private int miSetType;
	/**
	 * Prev and next change this without bounds checks, relying on updateView hiding the button at
	 * either end of the list.
	 */
	private int miCurIndex;
	/**
	 * Formatted length of the current file, shown by handler message 2; empty when no duration
	 * could be read.
	 */
	private String mstrCurTotalTime;
	/**
	 * When true, play() resumes the prepared player with start() instead of loading the file
	 * again; navigation, stop and the back key clear it.
	 */
	private boolean mbPause = false;

	/**
	 * Built in initView, started by the first successful play, and ended by the interrupt in
	 * onDestroy.
	 */
	private Thread mProgressThread;

	private ProgressBar mProgressBar;
	private TextView mTvName;
	private TextView mTvEnd;
	private TextView mTvTime;

	private Animation animation;

	AdView adView;

	/**
	 * Index into wallList of the shown background; saved in onPause and read back from
	 * AppPreference in onCreate.
	 */
	private int iWallPos;
	private ArrayList<String> wallList;

	public RingPreviewerActivity() {
		mProgressThread = null;
	}

	/**
	 * Stops and resets only while playing, so a paused or idle player is left untouched; it shares
	 * the activity lock with play's worker and getCurPlayerDuration.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	private void initView() {
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);

		mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);

		mTvName = (TextView) findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar) findViewById(R.id.pbview);

		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);

		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order matters: move the index, probe the new file's length (which also stops
				// current playback), reset the time labels through message 2, then let updateView
				// start the new entry.
				miCurIndex--;
				if (mbPause)
					mbPause = false;

				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miCurIndex++;
				if (mbPause)
					mbPause = false;

				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();

			}
		});

		mBtnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Playback is stopped before the dialog so nothing plays while a file is being
				// installed.
				stopPlay();
				onCreateDialog(1).show();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();
				// delete the ring

				confirmDelete();
			}
		});

		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlayControl();
			}
		});

		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// The bar is forced full and the player reset so the next play can call setDataSource;
			// message 2 resets the elapsed label to 0:00.
			public void onCompletion(MediaPlayer mp) {
				try {
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				} catch (Exception e) {

				}
			}
		});

		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			// Buffering percent is scaled to the bar's range, e.g. max 30000 ms at 50% gives
			// 15000; the long cast keeps percent times max from overflowing int.
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {
					if (!mbPause)
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
				} catch (Exception e) {

				}
			}
		});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		// Probes the file at miCurIndex, so the list must hold that index before any playback
		// starts.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// posts the elapsed play time to the handler once a second
		mProgressThread = new Thread(new Runnable() {
			// Polls the millisecond position once a second, e.g. 65000 ms is formatted as 65
			// seconds; the interrupt from onDestroy makes sleep throw, which ends the loop, and an
			// interrupt that arrives while the loop is outside sleep makes the next sleep throw at
			// once.
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message msg = new Message();
					msg.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						msg.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					} else {
						msg.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					mMyHandler.sendMessage(msg);
					try {
						Thread.sleep(1000L);
					} catch (Exception exception) {
						exception.printStackTrace();
						return;
					}
				}
			}

		}

		);

		// create ad view
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

	}

	/***
	 * update view for previous and next
	 */
	private void updateView() {
		// Called on every navigation and delete, so each one advances to the next wallpaper.
		changeBackground(iWallPos);
		if ((mlist != null) && (mlist.size() > 0)) {

			// Keeps navigation in range: with 3 entries at index 2 only prev shows, and at index 0
			// only next shows.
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

			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);

			// Every call starts the shown entry, so navigating or deleting begins playback at
			// once.
			play();

		} else {
			// With a missing or empty list, every navigation and action button is hidden and
			// nothing plays.
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		bkLayout.startAnimation(animation);

	}

	/**
	 * Prepares the current file synchronously only to read its length, then resets the player;
	 * e.g. 125000 ms yields FormatDuration(125), and a failed setDataSource or prepare yields "".
	 * It reads mlist at miCurIndex, so that index must be valid.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException exception) {
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	private void play() {
		// Buttons are swapped at once on the UI thread, while setDataSource and prepare run on a
		// worker so the UI does not block during loading.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (RingPreviewerActivity.this) {

				try {

					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// getDuration returns -1 when no length is known; clamping to 0 keeps the
						// bar's max non-negative, and the max is in milliseconds to match
						// getCurrentPosition in the progress thread.
						if (iduration < 0)
							iduration = 0;
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// The progress thread is created once in initView, and a Thread can be
						// started only once, so only the first play starts it.
						if (null != mProgressThread && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On failure the player is reset, and the button restore is posted to the
					// handler because this code runs on the worker thread.
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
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

		Intent intent = getIntent();
		// Index and list come from the caller's "cur_index" and "cur_list" extras; the list is
		// null if that extra is absent.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		// changeBackground adds one before use, so with a saved 2 and 4 walls the first image
		// shown is index 3.
		iWallPos = AppPreference.getWallPos();

		// Player and handler must exist before initView, which registers player listeners and
		// probes the duration.
		previewPlayer = new MediaPlayer();

		mMyHandler = new MyHandler();

		mstrCurTotalTime = "";

		initView();

		updateView();

		bkLayout.startAnimation(animation);
	}

	private void confirmDelete() {
		// An empty path is refused with a toast, and only a non-empty one gets the confirmation
		// dialog.
		String strPlayFile = (String) mlist.get(miCurIndex).get("_dir");
		if (strPlayFile.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						String strPlayFile = (String) mlist.get(miCurIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strPlayFile);
						if (strPlayFile.length() > 0) {
							File file = new File(strPlayFile);
							try {
								// The entry is kept when the file could not be deleted (see the
								// return below).
								if (file.isFile() && file.exists()) {
									if (!file.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								} else {
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}
							// Reached after a successful delete, a missing file, or a caught
							// exception, so the entry is dropped in those cases too. The index is
							// then clamped: deleting index 2 of 3 leaves size 2 and index 1, while
							// deleting the only entry leaves index -1 with an empty list, which
							// sends updateView to its empty branch.
							mlist.remove(miCurIndex);
							if (miCurIndex < 0)
								miCurIndex = 0;
							if (miCurIndex >= mlist.size())
								miCurIndex = mlist.size() - 1;

							// The length is probed only when entries remain, because
							// getCurPlayerDuration reads mlist at the index.
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}

			}).setCancelable(true).show();
		}

	}

	private void stopPlayControl() {
		{
			// Clearing mbPause makes the next play reload from the file; the buttons are swapped
			// even when nothing is playing.
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
			mbPause = false;
			stopPlay();
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int dialogId) {
		AlertDialog dialog = null;

		switch (dialogId) {
		case 1:

			AlertDialog.Builder builder = new AlertDialog.Builder(RingPreviewerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.ring_picker_title);

			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					miSetType = which;
				}
			});

			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Cases 0 to 2 copy and register the file for the matching RingtoneManager
					// type and make it that type's default, and need an existing regular file;
					// case 3 hands off to assingToContact.
					switch (miSetType) {
					case 0: {
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();

						break;
					}

					case 1: {
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();

						break;
					}

					case 2: {
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();

						break;
					}

					case 3: {
						assingToContact();
					}
						break;
					default:
						break;
					}
				}
			});

			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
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
	 * Returns true only when the MediaStore insert produced a URI, which then becomes the default
	 * for that type.
	 */
	private boolean addAndSetRingtone(File file, int ringtoneType) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, ringtoneType);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
			bRes = true;
		}

		return bRes;
	}

	/**
	 * Copies the file into a per-type folder, rejects a copy whose length differs from the source,
	 * and registers the copy in MediaStore with flags for the type. Any row for the same path is
	 * deleted first, so repeating this does not add duplicates. Returns null on any failure.
	 */
	private Uri addRingtone(File file, int ringtoneType) {
		String strDest;
		Uri res = null;
		try {
			strDest = copyMP3(getApplicationContext(), file, ringtoneType);
			// A missing copy reports length 0, so a non-empty source fails this check as well.
			if (new File(strDest).length() != file.length())
				return null;
			file = new File(strDest);
			ContentValues contentvalues = new ContentValues();
			contentvalues.clear();
			contentvalues.put("_data", file.getAbsolutePath());
			contentvalues.put("title", file.getName());
			contentvalues.put("_size", file.length());
			contentvalues.put("mime_type", "audio/mp3");
			// Exactly one of the alarm, notification and ringtone flags is true, and is_music is
			// false; any other type gets none of these flags.
			if (ringtoneType == RingtoneManager.TYPE_ALARM) {
				contentvalues.put("is_alarm", true);
				contentvalues.put("is_notification", false);
				contentvalues.put("is_ringtone", false);
				contentvalues.put("is_music", false);
			} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				contentvalues.put("is_alarm", false);
				contentvalues.put("is_notification", true);
				contentvalues.put("is_ringtone", false);
				contentvalues.put("is_music", false);
			} else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				contentvalues.put("is_alarm", false);
				contentvalues.put("is_notification", false);
				contentvalues.put("is_ringtone", true);
				contentvalues.put("is_music", false);
			}
			// Picks the MediaStore audio table for the storage that holds the path.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			String absolutePath = file.getAbsolutePath();
			getContentResolver().delete(contentUri, "_data=?", new String[] { absolutePath });
			res = getContentResolver().insert(contentUri, contentvalues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Builds strRingPath/version/<app version>/<type>/<name>, e.g. a ringtone a.mp3 lands in
	 * .../ringtone/a.mp3, and an unknown type goes straight into the version folder. Copy errors
	 * are only logged and the path is still returned, so callers must check the result.
	 */
	public static String copyMP3(Context c, File f, int type) {
		String strVersion = DefUtils.getAppVersion(c);

		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm/";
			break;
		}
		strDest += f.getName();
		try {
			File file = new File(strDest);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player and clears the pause flag before the default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file as a ringtone-type media entry without making it a default, then passes
	 * its URI to ChooseContactActivity as intent data.
	 */
	public void assingToContact() {

		stopPlay();

		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File file = new File(strFile);
		Uri ringtoneUri = addRingtone(file, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);

			} else {
				Toast.makeText(this, "error", 1000).show();
			}
		} catch (Exception exception) {
			Toast.makeText(this, "error", 1000).show();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		// Stops playback and saves the wallpaper index so the next launch continues the cycle.
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The thread is joined before release because it keeps reading the player's position.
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
	 * Created on the main thread in onCreate, so messages from worker threads are handled on the
	 * UI thread: 1 shows the elapsed text in obj, 2 resets it to 0:00 and shows mstrCurTotalTime.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTvTime != null) {
					mTvTime.setText((String) msg.obj);
				}
				break;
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

	/**
	 * Returns absolute paths of .jpg and .jpeg files, matched case-insensitively, in listFiles
	 * order; the list is empty when the folder is missing or cannot be listed.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);

		if (fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					if (strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg")) {
						return true;
					}
					return false;
				}
			});
			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}

	private void changeBackground(int pos) {
		// Advances one image and wraps, e.g. pos 4 with 5 walls gives 0; with no walls the
		// background is cleared.
		pos++;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}

		if (wallList.size() > 0) {
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// The layout is 0 wide before it is first measured, as during onCreate, so the screen
			// width is used instead.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				int width = dm.widthPixels;
				iWidth = width;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}

		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			bkLayout.setBackgroundDrawable(null);
		}

	}
}
