/*
 * Plays a list of local audio files handed over in the launching intent, lets the user step
 * through them, delete the current file, or make it the default ringtone, notification or alarm
 * sound or a contact's ringtone. The list entries are maps read by the "_dir" path and "_title"
 * keys, and miCurIndex selects the one shown and played. One MediaPlayer is shared:
 * getCurPlayerDuration briefly prepares it on the calling thread to read the length, while play()
 * loads and starts it on a worker thread; play's worker, stopPlay and getCurPlayerDuration all
 * lock the activity. A polling thread and MyHandler keep the progress bar and time labels current,
 * and each view update also advances a rotating wallpaper background whose position survives in
 * AppPreference.
 */
package com.quarilio.mostdownloaded.ring;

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
import com.quarilio.mostdownloaded.R;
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
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnDelete;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnSet;
	private ProgressBar mProgressBar;
	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;

	/**
	 * Index into mlist of the entry on screen, first taken from the "cur_index" extra; prev/next
	 * change it without bounds checks because updateView hides each button at its end of the list.
	 */
	private int miCurIndex;
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * When true, play() calls start() on the already-loaded player instead of loading the file
	 * again, and buffering updates leave the secondary progress alone.
	 */
	private boolean mbPause = false;
	private MediaPlayer previewPlayer;
	/**
	 * Built in initView and started by the first successful load in play(); it keeps running
	 * across later tracks until onDestroy stops it.
	 */
	private Thread mProgressThread = null;
	private MyHandler mMyHandler;
	/**
	 * Formatted total length of the current entry, shown by MyHandler message 2; an empty string
	 * when the length could not be read.
	 */
	private String mstrCurTotalTime;
	/**
	 * Row chosen in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact ringtone.
	 */
	private int miSetType;
	/**
	 * Background bitmap currently in use; changeBackground recycles it before loading the next
	 * one.
	 */
	private Bitmap bmpBK;
	private LinearLayout bkLayout;
	private ArrayList<String> wallList;
	/**
	 * Index into wallList of the wallpaper last shown, saved in onPause so the rotation continues
	 * the next time the activity opens.
	 */
	private int iWallPos;
	private Animation animation;

	AdView adView;

	/**
	 * Must run after previewPlayer and mMyHandler exist, since it attaches listeners to the player
	 * and reads the current entry's duration for the end label.
	 */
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
				miCurIndex--;

				if (mbPause) {
					mbPause = false;
				}
				// Reading the duration stops and resets the player, so the play() that updateView
				// starts next loads the new file into an idle player; message 2 then resets the
				// elapsed label and shows the new total.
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
				// onCreateDialog is called directly, so a fresh dialog with the first row
				// preselected is built on every click.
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

		// On completion the bar is shown full and the player reset to idle, so the next play() can
		// set a new data source.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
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

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {
					// The bar's max is the duration in milliseconds set by play(), so 50 percent
					// of a 30000 ms track gives 15000; the long multiply keeps percent times a
					// large max from overflowing int.
					if (!mbPause)
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
				} catch (Exception e) {

				}
			}

		});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		mProgressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop ends when onDestroy interrupts the thread.
				while (true) {
					// Position is in milliseconds and is cut to whole seconds for display, e.g.
					// 65432 ms becomes 65 seconds; an interrupt during the sleep below lands in
					// the catch and returns.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);

					Message m = new Message();
					m.what = 1;
					if (mstrCurTotalTime.length() > 0)
						m.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					else {
						m.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					mMyHandler.sendMessage(m);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// banner
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);

		layout.addView(adView);
		adView.loadAd(new AdRequest());

	}

	/**
	 * Shares the activity lock with play's worker, so a stop waits for any load in progress;
	 * buttons change only when the player is actually playing.
	 */
	private synchronized void stopPlay() {
		if (previewPlayer.isPlaying()) {
			previewPlayer.stop();
			previewPlayer.reset(); // reset player
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Advances the background by one wallpaper, shows or hides prev and next by position, shows
	 * the title and starts playback; with no entries it hides navigation, delete and set instead.
	 */
	private void updateView() {

		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0) {
			// With three entries, index 0 hides prev and index 2 hides next.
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
	 * Prepares the current file synchronously just to read its length, then resets the player to
	 * idle. Only IllegalStateException and IOException are caught and turned into an empty string;
	 * anything else reaches the caller.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {

			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset(); // reset player
			return OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			previewPlayer.reset(); // reset player
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	/**
	 * Buttons flip on the UI thread at once, while the blocking prepare runs on a worker under the
	 * activity lock.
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
						String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// A negative duration is clamped to 0 so the bar max and the formatted
						// total never go negative.
						if (iduration < 0)
							iduration = 0;
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// A Thread can only be started once, so it is started only while still
						// NEW.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							mProgressThread.start();
					}

				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// View changes after a failed load are posted back to the UI thread through
					// the handler.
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
	 * Order matters: list and index come from the intent, then the wallpaper list and saved
	 * position, then the player and handler before initView, and updateView finally plays the
	 * first entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);

		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are read from a folder specific to the installed app version under
		// DefUtils.strWallPath.
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;

		wallList = getWalls(curVerWallPath);

		iWallPos = AppPreference.getWallPos();

		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		initView();

		updateView();

		bkLayout.startAnimation(animation);
	}

	/**
	 * The path is checked before asking; the positive button reads the entry at the current index
	 * again when clicked.
	 */
	private void confirmDelete() {
		String strDir = (String) mlist.get(miCurIndex).get("_dir");
		if (strDir.length() <= 0) {
			Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String strDir = (String) mlist.get(miCurIndex).get("_dir");

					Log.i(TAG, "confirmDelete: " + strDir);
					if (strDir.length() <= 0) {
						return;
					}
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
					// The entry is removed from the list unless the file could not be deleted.
					// The index is then clamped: deleting index 2 of 3 items leaves size 2 and
					// index 1. Deleting the last remaining item leaves index -1, and updateView
					// then takes its empty-list branch.
					mlist.remove(miCurIndex);
					if (miCurIndex < 0) {
						miCurIndex = 0;
					}
					if (miCurIndex >= mlist.size())
						miCurIndex = mlist.size() - 1;

					// The duration is read only while entries remain, because getCurPlayerDuration
					// indexes the list.
					mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
					mMyHandler.sendEmptyMessage(2);
					updateView();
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
	 * Unlike stopPlay, this always puts the buttons into the stopped state and clears the resume
	 * flag, even when nothing is playing.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;

		stopPlay();
	}

	/**
	 * Only id 1 builds a dialog; any other id returns null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			
			 miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType, 
		              new   DialogInterface.OnClickListener() {
		                  @Override 
		                  public   void   onClick(DialogInterface   dialog, int   which) {
		                       miSetType = which;
		                	
		                  }
				})
				 .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						String strFile = null;
						File ringtone = null;
						// Rows 0 to 2 need the entry to be an existing regular file that was
						// registered successfully; row 3 hands off to assingToContact.
						switch (miSetType) {

						case 0: // ringtone
							strFile = (String) mlist.get(miCurIndex).get("_dir");
							ringtone = new File(strFile);
							if (ringtone.isFile() && ringtone.exists() && addAndSetRingtone(ringtone, RingtoneManager.TYPE_RINGTONE)) {
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000)
										.show();
								Log.i(TAG, "ringtone file.getAbsolutePath() = " + ringtone.getAbsolutePath());
							} else {
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
							}
							break;
						case 1: // notification
							strFile = (String) mlist.get(miCurIndex).get("_dir");
							ringtone = new File(strFile);
							if (ringtone.isFile() && ringtone.exists() && addAndSetRingtone(ringtone, RingtoneManager.TYPE_NOTIFICATION)) {
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000)
										.show();
								Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + ringtone.getAbsolutePath());
							} else {
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000)
										.show();
							}
							break;
						case 2: // alarm
							strFile = (String) mlist.get(miCurIndex).get("_dir");
							ringtone = new File(strFile);
							if (ringtone.isFile() && ringtone.exists() && addAndSetRingtone(ringtone, RingtoneManager.TYPE_ALARM)) {
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
								Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + ringtone.getAbsolutePath());
							} else {
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
							}
							break;
						case 3: // contact ringtone
							assingToContact();
							break;

						default:
							break;
						}

					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

					@Override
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
	 * True only when the MediaStore insert gave back a Uri, which then becomes the system default
	 * for that sound type.
	 */
	private boolean addAndSetRingtone(File file, int type) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, type);
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}

	private Uri addRingtone(File file, int type) {
		Uri uri = null;
		try {
			String strDest = copyMP3(getApplicationContext(), file, type);
			File destFile = new File(strDest);
			// A copy whose length differs from the source is rejected; a destination that was
			// never written reports length 0 and fails here too.
			if (destFile.length() != file.length())
				return null;

			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put("_data", destFile.getAbsolutePath());
			contentValues.put("title", destFile.getName());
			contentValues.put("_size", destFile.length());
			contentValues.put("mime_type", "audio/mp3");
			// Each type sets exactly one of the alarm, notification and ringtone flags, so the
			// system lists the file only under the chosen category.
			if (type == RingtoneManager.TYPE_ALARM) {
				contentValues.put("is_alarm", true);
				contentValues.put("is_notification", false);
				contentValues.put("is_ringtone", false);
				contentValues.put("is_music", false);
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put("is_alarm", false);
				contentValues.put("is_notification", true);
				contentValues.put("is_ringtone", false);
				contentValues.put("is_music", false);
			} else if (type == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put("is_alarm", false);
				contentValues.put("is_notification", false);
				contentValues.put("is_ringtone", true);
				contentValues.put("is_music", false);
			}

			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());

			String absPath = destFile.getAbsolutePath();
			// Any row already pointing at this path is removed first, so setting the same file
			// again replaces its entry instead of adding another.
			getContentResolver().delete(contentUri, "_data=?", new String[] { absPath });

			uri = getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uri;
	}

	/**
	 * Destination is strRingPath, then "version", the app version and a per-type folder, plus the
	 * source name, e.g. a ringtone a.mp3 lands in .../version/<app version>/ringtone/a.mp3;
	 * unknown types go straight into the version folder. The path is returned even if the copy
	 * fails, so callers compare file lengths.
	 */
	public static String copyMP3(Context context, File srcFile, int iType) {
		String strVersion = DefUtils.getAppVersion(context);

		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;

		switch (iType) {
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
		String strFileName = srcFile.getName();

		strDest = strDest + strFileName;

		try {
			File destFile = new File(strDest);
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}

			FileUtil.copyFile(srcFile.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset(); // reset player
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the UI thread in onCreate, so its messages run there; what 1 shows the elapsed
	 * text in obj, what 2 resets it to 0:00 and shows mstrCurTotalTime as read when handled.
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

	/**
	 * Registers the file as a ringtone in MediaStore without making it the default, then passes
	 * its Uri as intent data to ChooseContactActivity.
	 */
	public void assingToContact() {
		stopPlay();

		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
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
		stopPlayControl();
		// Saving the index here lets the next opening continue the background rotation.
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holding the lock lets a running play() worker finish before release; the join keeps the
		// polling thread from touching the player after release, and returns at once if the thread
		// was never started.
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
	 * Collects absolute paths of .jpg and .jpeg files, matched case-insensitively; the list is
	 * empty when the folder is missing or cannot be listed.
	 */
	public ArrayList<String> getWalls(String strDir) {
		ArrayList<String> lstWalls = new ArrayList<String>();

		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return (strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg"));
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
		// The next wallpaper is pos plus one modulo the count, e.g. with four wallpapers a saved 3
		// wraps to 0.
		pos++;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}

		if (wallList.size() > 0) {
			iWallPos = pos % wallList.size();

			String strBackFile = wallList.get(iWallPos);

			int iWidth = bkLayout.getWidth();
			// Before the first layout pass the view width is 0, so the screen width is used to
			// scale the image instead.
			if (iWidth == 0) {
				Display display = getWindowManager().getDefaultDisplay(); // 得到默认的显示器对象
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm); // 取得屏幕显示相关信息
				iWidth = dm.widthPixels;
			}

			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		if (bmpBK != null) {
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		} else {
			// With no wallpapers or a failed load, the background is cleared.
			bkLayout.setBackgroundDrawable(null);
		}

	}
}
