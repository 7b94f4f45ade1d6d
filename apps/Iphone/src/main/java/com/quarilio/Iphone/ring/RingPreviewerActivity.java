/*
 * Previews the sound files passed in through the intent one at a time, plays them with a single
 * shared MediaPlayer, and lets the user delete the current file or make it the default ringtone,
 * notification or alarm sound, or hand it to a contact picker. Navigation and delete go through
 * updateView, which rotates the wallpaper background, refreshes the buttons and title, and starts
 * playback. Preparing and playing happen on worker threads, while the UI thread stops, resets and
 * releases the player; all of these lock on the activity so they never touch the player at the
 * same moment. A single progress thread polls the playback position once a second and reports it
 * through MyHandler, which updates the time labels on the UI thread.
 */
package com.quarilio.Iphone.ring;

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
import com.quarilio.Iphone.R;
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
	private MediaPlayer previewPlayer;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnSet;
	private ImageButton mBtnDelete;
	private MyHandler mMyHandler;
	/**
	 * Entries are maps read by key: "_title" is shown as the name and "_dir" is the file path used
	 * for playback, deletion and copying.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * Position in mlist; prev and next change it without a bounds check, so it stays in range only
	 * because updateView hides those buttons at either end.
	 */
	private int miCurIndex;
	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;
	private LinearLayout bkLayout;
	private ProgressBar mProgressBar;
	private boolean mbPause = false;
	/**
	 * Formatted length of the current file; message 2 copies it into the end label.
	 */
	private String mstrCurTotalTime;
	private Thread mProgressThread = null;
	private int miSetType;
	private Animation animation;
	private ArrayList<String> wallList;
	/**
	 * Index into wallList of the wallpaper now shown; changeBackground advances it and onPause
	 * saves it.
	 */
	private int iWallPos;
	private Bitmap bmpBK;
	AdView adView;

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
			@Override
			public void onClick(View v) {
				// getCurPlayerDuration reads mlist at the new index, so the index must be changed
				// first; message 2 then resets the elapsed label and shows the new length.
				miCurIndex--;
				if (mbPause) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				AlertDialog dialog = onCreateDialog(1);
				dialog.show();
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
			public void onCompletion(MediaPlayer mediaplayer) {
				try {
					// On completion the bar is filled by switching to a 0..100 scale; play() puts
					// the maximum back to the length in milliseconds on the next start.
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
		previewPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer player,
							int percent) {
						try {
							if (!mbPause) {
								// The long cast keeps the product from overflowing once the
								// maximum is a length in milliseconds: 50 percent of a 185000 ms
								// maximum gives 9250000 / 100 = 92500.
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
		// Started only once, by play(), and then runs until onDestroy interrupts it; an interrupt
		// during the sleep ends the loop through the return in the catch.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					// Progress is in milliseconds because play() sets the bar maximum to the
					// length in milliseconds; the label gets whole seconds through message 1.
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					} else {
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					mMyHandler.sendMessage(message);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	/**
	 * Synchronized on the activity, like the play thread and onDestroy, so a stop cannot happen
	 * while another thread is partway through preparing the player.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each call also moves the background on to the next wallpaper and replays the animation, so
	 * every navigation, deletion and the first display rotate the background.
	 */
	private void updateView() {
		changeBackground(iWallPos);

		if (mlist != null && mlist.size() > 0) {
			// For a list of 3, index 0 hides prev, index 2 hides next, and index 1 shows both.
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
			// Playback starts by itself whenever the view is refreshed with at least one entry.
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
	 * Prepares the current file on the calling thread only to read its length, then resets the
	 * player so play() can set a new data source; returns an empty string if the file cannot be
	 * prepared.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			// getDuration gives milliseconds; a 185000 ms file is formatted from 185 seconds.
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	// 预听
	private void play() {
		// The buttons are swapped at once on the UI thread; the worker swaps them back through the
		// handler if preparing or starting fails.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				// Holding the activity lock keeps stopPlay, getCurPlayerDuration and onDestroy
				// from resetting or releasing the player during setDataSource, prepare and start.
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex).get(
								"_dir");

						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// MediaPlayer reports -1 when the length is unknown, which is clamped to 0
						// so the bar maximum is never negative.
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// A Thread can only be started once, so only the first play starts it.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// The reset puts the player back to its idle state so the next
						// setDataSource is accepted; its own failure is ignored.
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// Posted to the handler because this code runs off the UI thread and views
					// must be changed on the UI thread.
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
		Intent it = getIntent();
		// Missing extras give index 0 and a null list.
		miCurIndex = it.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) it.getSerializableExtra("cur_list");
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerWallPath = 
			DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		// Wallpapers come from a directory named after the app version, so each version has its
		// own set of images.
		this.wallList = getWalls(curVerWallPath);
		this.iWallPos = AppPreference.getWallPos();
		// The player and handler must exist before initView, which registers player listeners and
		// calls getCurPlayerDuration, and before updateView, which starts playback.
		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();

		mstrCurTotalTime = "";

		initView();
		updateView();
		bkLayout.startAnimation(animation);
	}

	/* 确认删除 */
	private void confirmDelete() {
		String dir = (String) mlist.get(miCurIndex).get("_dir");
		// An empty path is rejected before the confirmation dialog is shown.
		if (dir.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The path is read again when the user confirms because it is the entry at the
					// current index that gets removed.
					String dir = (String) mlist.get(miCurIndex).get("_dir");
					Log.i(TAG, "confirmDelete: " + dir);
					if (dir.length() > 0) {
						File oldRing = new File(dir);
						try {
							if (oldRing.isFile() && oldRing.exists()) {
								if (!oldRing.delete()) {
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

						// The entry is removed unless deleting the file failed, and
						// the index is then clamped; deleting the last entry of a list of 3 at
						// index 2 moves it to 1, and an empty list leaves it at -1, which
						// updateView tolerates through its size check.
						mlist.remove(miCurIndex);
						if (miCurIndex < 0) {
							miCurIndex = 0;
						}
						if (miCurIndex >= mlist.size()) {
							miCurIndex = mlist.size() - 1;
						}
						// The length is read only while entries remain, because
						// getCurPlayerDuration indexes the list.
						mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
						mMyHandler.sendEmptyMessage(2);
						updateView();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(true).show();
	}

	/**
	 * Unlike stopPlay, this also clears the paused flag and swaps the buttons even when nothing is
	 * playing.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}
	/**
	 * Built with no looper argument in onCreate, so it runs on the UI thread; message 1 sets the
	 * elapsed label from msg.obj, message 2 resets it to 0:00 and shows mstrCurTotalTime.
	 */
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The null check covers messages that arrive before initView has looked up the
				// labels.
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

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);

			miSetType = 0;
			// The chosen item index is stored in miSetType and used by the OK handler: 0 ringtone,
			// 1 notification, 2 alarm, 3 assign to a contact.
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					miSetType = which;
				}
			});
			builder.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File file = null;
					String strFile = null;
					switch (miSetType) {
					case 0:
						strFile = (String) mlist.get(miCurIndex).get("_dir");
						file = new File(strFile);
						// Success requires the source to be an existing file and the copy to be
						// registered and made the default; the short-circuit skips the copy when
						// the file is missing.
						if (file.isFile() && file.exists() && addAndSetRingtone(file,RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_ringtone_success,
									1000).show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = "
											+ file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_ring_failed, 1000)
									.show();
						}
						break;
					case 1:
						strFile = (String) mlist.get(miCurIndex).get("_dir");
						file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(
									file,
									RingtoneManager.TYPE_NOTIFICATION)) {
							Toast.makeText(
									RingPreviewerActivity.this,
									R.string.tip_set_notification_success,
									1000).show();
							Log.i(TAG, miSetType
									+ "  ringtone file.getAbsolutePath() = "
									+ file.getAbsolutePath());
						} else {
							Toast.makeText(
									RingPreviewerActivity.this,
									R.string.tip_set_notification_failed,
									1000).show();
						}
						break;
					case 2:
						strFile = (String) mlist.get(miCurIndex).get(
								"_dir");
						file = new File(strFile);
						if (file.isFile() && file.exists() && addAndSetRingtone(file,
									RingtoneManager.TYPE_ALARM)) {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_alarm_success,
									1000).show();
							Log.i(TAG, miSetType
									+ "  ringtone file.getAbsolutePath() = "
									+ file.getAbsolutePath());
						} else {
							Toast.makeText(RingPreviewerActivity.this,
									R.string.tip_set_alarm_failed, 1000)
									.show();
						}
						break;
					case 3:
						assingToContact();
						break;
					default:
						break;
					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancel,	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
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
	 * Returns true only when addRingtone registered the copy; the system default for the given
	 * type is changed only in that case.
	 */
	private boolean addAndSetRingtone(File file, int RingtoneType) {
		boolean bRes = false;
		Uri uri = addRingtone(file, RingtoneType);
		if (uri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneType, uri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Copies the file into a folder for the sound type and registers the copy in MediaStore,
	 * returning the new content URI or null on any failure.
	 */
	private Uri addRingtone(File file, int RingtoneType) {
		Uri uri = null;
		try {
			String strDest = 
				copyMP3(this.getApplicationContext(), file, RingtoneType);
			File destFile = new File(strDest);
			// A size mismatch is treated as an incomplete copy, and nothing is registered.
			if (destFile.length() != file.length())
				return null;
			ContentValues values = new ContentValues();
			values.clear();
			values.put(MediaStore.MediaColumns.DATA,
					destFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			values.put(MediaStore.MediaColumns.SIZE, destFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			// Exactly one of the alarm, notification and ringtone flags is set to match the
			// requested type, and the file is marked as not music.
			if (RingtoneType == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (RingtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (RingtoneType == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri newuri = MediaStore.Audio.Media.getContentUriForPath(destFile
					.getAbsolutePath());
			String selection = MediaStore.MediaColumns.DATA + "=?";
			// Any earlier row for the same path is deleted first so that setting the same file
			// again does not leave duplicate MediaStore entries.
			getContentResolver().delete(newuri, selection,
					new String[] { destFile.getAbsolutePath() });
			uri = getContentResolver().insert(newuri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Builds the target path as the ring directory, "version", the app version, a type folder and
	 * the source file name; an unknown type gets no type folder.
	 */
	public static String copyMP3(Context context, File src, int RingtoneType) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator 
			+ strVersion + File.separator;
		switch (RingtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm/";
			break;
		default:
			break;
		}
		strDest += src.getName();

		try {
			File file = new File(strDest);
			// Missing parent directories are created before the copy.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(src.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when the copy threw, so callers must check the copy
		// themselves, as addRingtone does by comparing sizes.
		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key stops and resets the player before the default handling closes the
			// activity.
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file as a ringtone without making it the default, then opens
	 * ChooseContactActivity with the new content URI as its data.
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri uri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (uri != null) {
				Intent i = new Intent(this,ChooseContactActivity.class);
				i.setData(uri);
				startActivity(i);
			} else {
				Toast.makeText(this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "error", 1000).show();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		// Playback stops whenever the activity leaves the foreground, and the wallpaper position
		// is saved so the next open continues the rotation from there.
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		synchronized (this) {
			// The interrupt wakes the progress thread from its sleep so it returns, and join waits
			// for that before release, so the thread never polls a released player; join returns
			// at once if the thread was never started.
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
	 * Returns the absolute paths of the .jpg and .jpeg files in the directory, matched without
	 * regard to case; a missing directory gives an empty list.
	 */
	public ArrayList<String> getWalls(String strDir)
	{
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if(fDir.exists())
		{
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					if(strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg"))
					{
						return true;
					}
					return false;
				}
			});
			
			// listFiles returns null if the directory cannot be read; the loop is then skipped.
			if (fSubs != null)
			for(File f : fSubs)
			{
				lstWalls.add(f.getAbsolutePath());
			}
		}
		
		return lstWalls;
	}
	private void changeBackground(int pos) {
		// Advances one step and wraps: with 5 wallpapers and pos 4, the new index is 5 % 5 = 0.
		pos = pos + 1;
		// The previous bitmap is recycled before the next one is decoded, so only one background
		// bitmap is held at a time.
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size() > 0) {
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// Before the first layout pass the view width is 0, so the display width is used to
			// size the decoded image.
			if(iWidth == 0)
			{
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
			// With no wallpapers, or when decoding returns null, the background is cleared.
			bkLayout.setBackgroundDrawable(null);
		}

	}
}
