/*
 * Previews a list of audio files handed over by the launching intent. The user can step through
 * them, play or stop each one, delete it, or install a copy as ringtone, notification sound, alarm
 * or contact ringtone. Each list entry is a map whose "_dir" holds the file path and "_title" the
 * shown name, and every action works on the entry at miCurIndex. One MediaPlayer is shared by
 * duration probing, playback on worker threads and the progress loop; stopPlay,
 * getCurPlayerDuration, the play worker and onDestroy lock on the activity while using it. Each
 * view update also moves to the next background picture from a version-specific folder, and that
 * position is saved on pause.
 */
package com.quarilio.sexy.ring;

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
import com.quarilio.sexy.R;
import com.quarilio.sexy.SplashActivity;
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
	 * Choice from the set-as dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact; reset to 0
	 * each time the dialog is built.
	 */
	private int miSetType;
	/**
	 * Entries from the intent's "cur_list" extra; confirmDelete removes entries from it in place.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * Index of the current entry; the prev and next buttons are hidden at the ends, so their
	 * clicks keep it within 0 to size-1.
	 */
	private int miCurIndex;
	
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mTvName;
	private ProgressBar mProgressBar;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnDelete;
	private ImageButton mBtnSet;
	private TextView mTvTime;
	private TextView mTvEnd;
	private MyHandler mMyHandler;
	private MediaPlayer previewPlayer;
	/**
	 * When true, play() resumes with start() instead of loading the current file again;
	 * navigation, stop and back clear it, and the buffering listener skips updates while it is
	 * set.
	 */
	private boolean mbPause = false;
	/**
	 * Formatted length of the current file, shown in mTvEnd by message 2; empty when the duration
	 * could not be read.
	 */
	private String mstrCurTotalTime;
	AdView adView;
	private Thread mProgressThread = null;

	private LinearLayout bkLayout;
	private Animation animation;
	private ArrayList<String> wallList;
	/**
	 * Index into wallList of the shown background; it is restored from preferences in onCreate and
	 * saved in onPause, so the rotation carries on across visits.
	 */
	private int iWallPos;
	/**
	 * Bitmap currently used as background; it is recycled before the next one is loaded.
	 */
	private Bitmap bmpBK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		Intent intent = getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		// Unchecked cast of the serialized list extra.
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Background pictures are looked up under strWallPath plus "version/<app version>/".
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		iWallPos = AppPreference.getWallPos();
		// The player must exist before initView, which registers its listeners and probes the
		// first duration.
		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		initView();
		// updateView starts playback of the entry at miCurIndex right away.
		updateView();
		bkLayout.startAnimation(animation);
	}
	
	/**
	 * Created in onCreate, so it runs on the main thread and applies text posted by other threads:
	 * what 1 shows the elapsed time in msg.obj, and what 2 resets the elapsed time to 0:00 and
	 * shows mstrCurTotalTime.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mTvTime != null)
					mTvTime.setText((String) msg.obj);
				break;
			case 2:
				if (mTvTime != null) {
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
				break;
			}
			super.handleMessage(msg);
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
				miCurIndex--;
				if (mbPause == true) {
					mbPause = false;
				}
				// Probing the length stops and resets the player, so current playback ends here;
				// the label reset is queued and updateView then plays the newly selected entry.
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				miCurIndex++;
				if (mbPause == true) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}

		});
		mBtnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onCreateDialog(1) is called directly, so a fresh dialog with the choice reset to
				// ringtone is built on each click.
				stopPlay();
				onCreateDialog(1).show();
			}

		});
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();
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
		// On completion the bar is forced full (max 100, progress 100) and the player is reset, so
		// the next play() must load the file again.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(final MediaPlayer mp) {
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
			public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
				try {
					if (mbPause == false)
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
				} catch (Exception e) {
				}
			}
		});
		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		// Probes the length of the first entry so the end label is filled before playback starts.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		// Created once here and started at most once, as play() starts it only while it is new,
		// so the progress loop runs from the first fresh playback until onDestroy interrupts it.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// Position is in milliseconds, matching the bar maximum set from getDuration
					// in play(); for example, 65000 ms becomes 65 seconds before formatting.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0)
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					else
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					// Text goes through mMyHandler so the TextView changes run on the main thread.
					mMyHandler.sendMessage(message);
					try {
						// An interrupt from onDestroy during the sleep lands here and ends the
						// loop.
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// Uses the second entry of the ad unit list if there is one; otherwise no banner is added.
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
	 * Acts only while playing, so an idle player is left as it is; the lock keeps it from
	 * interleaving with the play worker or the duration probe.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateView() {
		changeBackground(iWallPos);
		// With an empty or missing list, all navigation and action buttons are hidden and nothing
		// plays.
		if (mlist != null && mlist.size() > 0) {
			// With 3 entries, index 0 hides prev and shows next, and index 2 hides next.
			if (miCurIndex <= 0)
				mBtnPrev.setVisibility(View.GONE);
			else
				mBtnPrev.setVisibility(View.VISIBLE);
			if (miCurIndex < mlist.size() - 1)
				mBtnNext.setVisibility(View.VISIBLE);
			else
				mBtnNext.setVisibility(View.GONE);
			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			play();
		} else {
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		bkLayout.startAnimation(animation);
	}
	
	/**
	 * Gets the length by loading the file into the shared player, preparing it and resetting it
	 * again, after stopping any playback; for example, 185000 ms becomes 185 seconds before
	 * formatting. Returns "" when loading fails.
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
		} catch (IllegalStateException e) {
			// reset puts the player back to idle so the next setDataSource is allowed.
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}
	
	/**
	 * The buttons swap at once; loading and starting happen on a worker thread because prepare()
	 * blocks, and the worker holds the activity lock so it cannot overlap stopPlay, the duration
	 * probe or the release in onDestroy.
	 */
	private void play() {
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause == true) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// An unknown (negative) duration is clamped to 0 so the bar maximum stays
						// valid.
						if (iduration < 0)
							iduration = 0;
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// Only a thread still in NEW state can be started; later plays reuse the
						// loop that is already running.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					// On failure the player is reset, and the buttons are switched back on the
					// main thread through the handler.
					e.printStackTrace();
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
	
	private void confirmDelete() {
		String strDir = (String) mlist.get(miCurIndex).get("_dir");
		// An empty path fails at once without asking.
		if (strDir.length() <= 0) {
			Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The path is read again at confirmation time, from the entry that is
						// current then.
						String strDir = (String) mlist.get(miCurIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strDir);
						if (strDir.length() > 0) {
							File file = new File(strDir);
							try {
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
							// The entry leaves the list unless the file could not be deleted;
							// the index is then pulled back so it still points into the list, or
							// to -1 when it is empty.
							mlist.remove(miCurIndex);
							if (miCurIndex < 0)
								miCurIndex = 0;
							if (miCurIndex >= mlist.size())
								miCurIndex = mlist.size() - 1;
							// Duration is probed only if an entry remains, because
							// getCurPlayerDuration reads mlist at miCurIndex; deleting the last of
							// 3 entries at index 2 moves to index 1.
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							// updateView then plays the new current entry, or hides the buttons if
							// the list is now empty.
							updateView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setCancelable(true).show();
		}
	}

	/**
	 * Unlike stopPlay, this resets the buttons and the pause flag even when nothing is playing.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(RingPreviewerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
			// Matches the preselected radio button, so pressing OK without a choice sets a
			// ringtone.
			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					miSetType = which;
				}
			});
			builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cases 0 to 2 copy the file and make the copy the system default for that
					// type; case 3 copies it as a ringtone and opens the contact chooser.
					switch (miSetType) {
					case 0: {
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
							// The success toast is shown only when the file exists and
							// addAndSetRingtone reports success.
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
						}
						break;
					}
					case 1: {
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
						}
						break;
					}
					case 2: {
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
						}
						break;
					}
					case 3:
						assingToContact();
						break;
					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			return builder.create();
		}
		return null;
	}
	
	/**
	 * Returns true only when the media store insert gave a URI, which is then set as the default
	 * for iType.
	 */
	private boolean addAndSetRingtone(File file, int iType) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, iType);
		if (null != ringtoneUri) {
			RingtoneManager.setActualDefaultRingtoneUri(RingPreviewerActivity.this, iType, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Copies the file into a per-type folder, checks the copy by size, replaces any media store
	 * row for that path and inserts a new row flagged for iType. Returns null on a size mismatch
	 * or if any step throws.
	 */
	private Uri addRingtone(File file, int iType) {
		Uri uri = null;
		try {
			String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			// A size mismatch means the copy did not complete; for example, a missing copy reads
			// as 0 bytes against a 40000-byte source.
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			if (iType == RingtoneManager.TYPE_ALARM) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();
			// Deleting rows with the same DATA path first means repeated settings do not add
			// duplicate rows.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
			uri = getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Copies the file to strRingPath plus "version/<app version>/<type folder>/<name>", creating
	 * parent folders; an unknown type uses the version folder itself. Errors are only logged and
	 * the path is still returned, so callers check the copy themselves.
	 */
	public static String copyMP3(Context context, File file, int type) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification/";
			break;
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm/";
			break;
		}
		strDest += file.getName();
		try {
			File destFile = new File(strDest);
			if (destFile.getParentFile().exists() == false)
				destFile.getParentFile().mkdirs();
			FileUtil.copyFile(file.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDest;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back the player is stopped and reset, and the key is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the file as a ringtone-flagged media entry and passes its URI to
	 * ChooseContactActivity as the intent data; no system default changes.
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (null != ringtoneUri) {
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			} else {
				Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
		}
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		// This also stops playback when another screen, such as the contact chooser, opens over
		// this one.
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The lock waits for a running play worker; the progress thread is interrupted and joined
		// so it has stopped polling the player before release.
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
	 * Returns absolute paths of .jpg and .jpeg files in strDir, matching the extension without
	 * regard to case; the list is empty when the folder is absent.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File fSubs[] = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					if (strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg")) {
						return true;
					}
					return false;
				}
			});
			// listFiles returns null if the path exists but cannot be listed; the loop is then skipped.
			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}

	/**
	 * Shows the picture after pos, wrapping around: with 4 pictures and pos 3 it shows index 0.
	 * With no pictures, or a failed load, the background is cleared.
	 */
	private void changeBackground(int pos) {
		int next = pos + 1;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size() > 0) {
			iWallPos = next % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// Before the first layout pass the width is 0, so the screen width is used to scale
			// the picture instead.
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
			bkLayout.setBackgroundDrawable(null);
		}
	}
}
