/*
 * Plays through a list of sound files passed in the launching intent, one at a time, and lets the
 * user step between them, delete the current file, or install it as the default ringtone,
 * notification, alarm or a contact's ringtone. onCreate reads the index and list, loads the
 * wallpaper list, and creates the one MediaPlayer and the handler. initView then wires the
 * buttons, and updateView shows the current entry and starts playback. The player is touched from
 * button handlers and from play()'s worker thread, so stopPlay, getCurPlayerDuration and that
 * worker all hold the activity's monitor. A polling thread posts the position to MyHandler, which
 * updates the time labels on the main thread.
 */
package com.quarilio.touchHeart.ring;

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
import com.quarilio.touchHeart.R;
import com.quarilio.touchHeart.SplashActivity;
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
	private LinearLayout bkLayout;
	private Animation animation;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnSet;
	private ImageButton mBtnDelete;
	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;
	private MediaPlayer previewPlayer;
	private ProgressBar mProgressBar;
	private MyHandler mMyHandler;
	private Thread mProgressThread = null;
	/**
	 * When true, play() resumes the already prepared player with start() instead of loading the
	 * current entry again; prev/next, Stop and Back all clear it.
	 */
	private boolean mbPause = false;
	/**
	 * Formatted length of the current entry, written into mTvEnd whenever message 2 resets the
	 * labels; it is an empty string when probing the file failed.
	 */
	private String mstrCurTotalTime;
	/**
	 * Entries from the intent; each map is read by "_title" for the shown name and "_dir" for the
	 * file path.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	private int miCurIndex;
	/**
	 * Choice in the set dialog as the switch reads it: 0 ringtone, 1 notification, 2 alarm, 3
	 * contact.
	 */
	private int miSetType;
	/**
	 * Index in wallList of the background last shown; changeBackground advances it and onPause
	 * saves it.
	 */
	private int iWallPos;
	/**
	 * Current background bitmap, recycled before the next one is decoded.
	 */
	private Bitmap bmpBK;
	private ArrayList<String> wallList;

	/**
	 * Built in onCreate on the main thread, so its messages run there: what 1 carries the
	 * formatted position text, what 2 resets the labels.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 文本显示当前播放进度
				if (mTvTime != null) {
					mTvTime.setText((String) msg.obj);
				}
				break;
			case 2:
				// 文本恢复为初始状态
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
	 * Needs previewPlayer, mMyHandler, mlist and miCurIndex set first, because it attaches player
	 * listeners and probes the current entry's duration.
	 */
	private void initView() {
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);
		mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);
		mTvName = (TextView) this.findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);

		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// updateView hides Prev at index 0, so the decrement keeps the index at 0 or
				// above.
				miCurIndex--;
				if (mbPause) {
					mbPause = false;
				}
				// Probing the duration stops any playing sound and resets the player, so play() in
				// updateView starts from a fresh data source.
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
				// onCreateDialog builds a new dialog on each call, so the choice starts again at
				// the first item.
				stopPlay();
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
					// Fills the bar and returns the player to idle, so the next play() can set a
					// data source.
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				} catch (Exception ex) {
				}
			}
		});
		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {
					// The percent is scaled to the bar's max, which play() sets to the duration in
					// ms; e.g. 50% of 30000 gives 15000. The long cast keeps percent * max from
					// overflowing int.
					if (!mbPause)
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
				} catch (Exception ex) {
				}
			}

		});
		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		// Polls the player once a second until interrupted in onDestroy; it is only started by
		// play(), on the first play, since a Thread can be started once.
		mProgressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// Position in ms doubles as progress because the bar's max is the duration in
					// ms; e.g. 65000 ms is formatted from 65 seconds.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0)
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					else
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					mMyHandler.sendMessage(message);
					try {
						// onDestroy's interrupt makes sleep throw, and the return then ends the
						// loop.
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					} // 每隔1s更新UI
				}
			}
		});

		// banner
		if (SplashActivity.mAdsList.size() > 1) {
			String sAds = SplashActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			AdRequest request = new AdRequest();
			adView.loadAd(request);
		}

	}

	/**
	 * Acts only while playing; reset returns the player to idle so setDataSource may be called
	 * again.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset();

			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);

		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = getIntent();
		// Index 0 is used when the extra is absent.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("cur_list");

		// 取得切换壁纸的壁纸清单
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are read from strWallPath + "version/<app version>/".
		String curVerWallPath = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		iWallPos = AppPreference.getWallPos();

		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();

		// Stays empty until initView probes the first entry.
		mstrCurTotalTime = "";

		initView();
		updateView();

		bkLayout.startAnimation(animation);

	}

	/**
	 * Moves the background on by one on each call. Prev is shown only when there is an earlier
	 * entry and Next only when there is a later one; e.g. with size 3, index 1 shows both and
	 * index 2 hides Next. A null or empty list hides the arrows, Delete and Set, and nothing
	 * plays.
	 */
	private void updateView() {
		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0) {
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
	 * Prepares the current entry synchronously only to read its length, then resets the player;
	 * any failure returns "". Playback stops as a side effect.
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
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	/**
	 * The buttons switch at once, while the blocking prepare runs on a worker thread under the
	 * activity's monitor, so it cannot interleave with stopPlay or getCurPlayerDuration.
	 */
	private void play() {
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
						String strLocalFile = (String) mlist
								.get(miCurIndex)
								.get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();

						int iduration = previewPlayer.getDuration();
						// getDuration can report a negative value when the length is unknown;
						// clamping to 0 keeps the bar's max from going negative.
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);

						// The progress thread starts on the first successful play only; the NEW
						// check stops a second start(), which would throw
						// IllegalThreadStateException.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// View changes are posted to the main thread because this block runs on the
					// worker.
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

	/**
	 * An empty path gets the failure toast without asking.
	 */
	private void confirmDelete() {
		String strDir = (String) mlist.get(miCurIndex).get("_dir");
		if (strDir.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.title_notice).setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The path is read again when the user confirms, from the index
							// current at that moment.
							String strDir = (String) mlist.get(miCurIndex).get("_dir");
							Log.i(TAG, "confirmDelete: " + strDir);
							if (strDir.length() > 0) {
								File file = new File(strDir);
								try {
									// Only an existing regular file is deleted. Any other path
									// shows the failure toast but, unlike a failed delete, still
									// drops the entry below.
									if (file.isFile() && file.exists()) {
										if (!file.delete()) {
											Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
											return;
										}
										Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_success,
												1000).show();
									} else {
										Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_fail, 1000)
												.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(RingPreviewerActivity.this,
											R.string.msg_del_fail, 1000).show();
								}

								// The list entry is kept when deleting the file failed (see the
								// return above).
								mlist.remove(miCurIndex);
								if (miCurIndex < 0)
									miCurIndex = 0;
								// After removing the last entry the index steps back one, e.g.
								// size 3 at index 2 becomes size 2 at index 1; an emptied list
								// gives -1 and updateView then hides the arrows, Delete and Set.
								if (miCurIndex >= mlist.size())
									miCurIndex = mlist.size() - 1;
								// Probing is skipped on an empty list, where the index is -1 and
								// mlist.get would throw.
								mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
								mMyHandler.sendEmptyMessage(2);
								updateView();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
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

	/**
	 * Used by the Stop button and by onPause; it also clears the resume flag.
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
		case 1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
							R.string.ring_picker_title);

			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							miSetType = i;
						}
					});

			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							String strFile;
							File file;
							switch (miSetType) {
							case 0:
								strFile = (String) mlist.get(miCurIndex).get(
										"_dir");
								file = new File(strFile);
								// The && stops at the first false, so addAndSetRingtone runs only
								// for an existing regular file.
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_RINGTONE)) {
									Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_ringtone_success,
											1000).show();
									Log.i(TAG, "ringtone file.getAbsolutePath() = " +  file.getAbsolutePath());
								} else {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ring_failed, 1000).show();
								}
								break;
							case 1:
								strFile = (String) mlist.get(miCurIndex).get(
										"_dir");
								file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_NOTIFICATION)) {
									Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_notification_success,
											1000).show();
									Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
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
									Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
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
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * Returns true only when MediaStore returned a URI for the copy; that URI then becomes the
	 * system default for iType through RingtoneManager.
	 */
	private boolean addAndSetRingtone(final File file, int iType) {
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
	 * Copies the file, treats a size mismatch between copy and source as a failed copy, and
	 * deletes any MediaStore row with the same path before inserting, so setting the same file
	 * again does not add a second row. It returns null on any failure.
	 */
	private Uri addRingtone(File file, int iType) {
		Uri uri = null;
		try {
			String strDest = copyMP3(getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			if (destFile.length() != file.length())
				return null;
			ContentValues values = new ContentValues();

			values.clear();
			values.put(MediaStore.MediaColumns.DATA,
					destFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			values.put(MediaStore.MediaColumns.SIZE, destFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			// Exactly one flag is true, matching iType; any other type leaves all four flags
			// unset.
			if (iType == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			// The content URI is chosen from the copy's path, internal or external storage.
			Uri newUri = MediaStore.Audio.Media.getContentUriForPath(destFile
					.getAbsolutePath());
			String mCurrentRingtonePath = destFile.getAbsolutePath();
			String where = MediaStore.MediaColumns.DATA + "=?";
			getContentResolver().delete(newUri, where,
					new String[] { mCurrentRingtonePath });

			uri = getContentResolver().insert(newUri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Destination is strRingPath + "version/<app version>/" plus a per-type folder, then the
	 * source name; e.g. TYPE_ALARM with "a.mp3" ends in "alarm/a.mp3", and any other type puts the
	 * file straight in the version folder. Parent folders are created as needed. Copy errors are
	 * swallowed and the path is returned anyway, which is why addRingtone compares sizes.
	 */
	public static String copyMP3(Context context, File source, int type) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification/";
			break;
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone/";
			break;
		default:
			break;
		}
		strDest += source.getName();
		try {
			File file = new File(strDest);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileUtil.copyFile(source.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player before the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file as a ringtone without making it the default, and passes the new URI as
	 * intent data to ChooseContactActivity; a null URI or a failed launch shows a toast.
	 */
	public void assingToContact() {
		Uri ringtoneUri = null;
		stopPlay();

		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);

		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(RingPreviewerActivity.this,
						ChooseContactActivity.class);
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
		stopPlayControl();
		// Saving the position lets the next preview continue the wallpaper rotation.
		AppPreference.putWallPos(iWallPos);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The progress thread takes no lock, so joining it while holding the monitor cannot wait
		// on that lock, and no play() worker can be inside the player when it is released. If the
		// thread was never started, join returns at once.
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
	 * 取得指定目录全部图片文件名
	 */
	public ArrayList<String> getWalls(String strDir) {
		// Collects absolute paths of files ending in .jpg or .jpeg in any letter case. A missing
		// folder or a null listFiles result gives an empty list, and the order is whatever
		// listFiles returns.
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		File[] fSubs = {};
		if (fDir.exists()) {
			fSubs = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return (strLowerName.endsWith(".jpg") || strLowerName
							.endsWith(".jpeg"));
				}
			});
			if (fSubs != null)
			for (File f : fSubs) {
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}

	/**
	 * Created only when the banner branch in initView runs; otherwise it stays null.
	 */
	AdView adView;

	private void changeBackground(int pos) {
		// The position wraps round the list; e.g. pos 4 with 5 walls shows index 0.
		int next = pos + 1;
		if (bmpBK != null && bmpBK.isRecycled() == false) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size() > 0) {
			iWallPos = next % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// Before the first layout pass the width is 0, as when onCreate calls updateView, so
			// the screen width is used instead.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				iWidth = metrics.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile,
					iWidth);
		}
		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(this.bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			// With no wallpapers, or when decoding failed, the background is cleared.
			bkLayout.setBackgroundDrawable(null);
		}
	}

}
