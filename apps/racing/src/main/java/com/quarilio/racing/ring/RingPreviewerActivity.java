/*
 * Previews a list of audio files, one at a time, with play, stop, previous/next, delete and "set
 * as" controls over a rotating wallpaper background. miCurIndex selects an entry of mlist, and
 * each entry's "_dir" value is a file path and its "_title" value a display name. One MediaPlayer
 * is shared by every step: getCurPlayerDuration prepares it briefly to read the length, play
 * prepares and starts it on a worker thread, and a progress thread polls its position and posts
 * text to the UI thread through MyHandler. stopPlay, getCurPlayerDuration, the play worker and
 * onDestroy lock on the activity so their player calls do not interleave. Setting a sound copies
 * the file into a per-version folder and registers it with MediaStore, then makes it a system
 * default or passes its URI to ChooseContactActivity.
 */
package com.quarilio.racing.ring;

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
import com.quarilio.racing.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RingPreviewerActivity extends Activity
{

	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;
	private ProgressBar mProgressBar;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnDelete;
	private ImageButton mBtnSet;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;

	/**
	 * Entries come from the "cur_list" Intent extra; each map is read through its "_dir" and
	 * "_title" keys.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * Kept within 0..size-1: updateView hides prev at 0 and next at the last index, and the delete
	 * handler clamps it after removal.
	 */
	private int miCurIndex;
	/**
	 * Formatted total length shown in mTvEnd when message 2 is handled; the empty string means the
	 * length could not be read.
	 */
	private String mstrCurTotalTime;

	private Animation animation;

	AdView adView;

	/**
	 * Selected row of the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact.
	 */
	private int miSetType;
	private MediaPlayer previewPlayer;
	/**
	 * When true, play() only calls start() and does not reload the data source; prev/next, stop
	 * and back clear it.
	 */
	private boolean mbPause = false;
	/**
	 * Created in onCreate on the UI thread, so messages sent from worker threads are handled on
	 * that thread.
	 */
	private MyHandler mMyHandler;

	/**
	 * Created once in initView, started on the first successful full play, and interrupted and
	 * joined in onDestroy.
	 */
	private Thread mProgressThread = null;

	private static final String TAG = "RingPreviewerActivity";

	private LinearLayout bkLayout;
	private ArrayList<String> wallList;
	private Bitmap bmpBK;
	/**
	 * Index into wallList of the shown wallpaper; restored from AppPreference in onCreate and
	 * saved in onPause.
	 */
	private int iWallPos;

	/**
	 * Must run after previewPlayer, mMyHandler and mlist are set, because it registers player
	 * listeners and reads the current entry's duration.
	 */
	private void initView()
	{
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);

		mBtnPrev = (ImageButton) this.findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) this.findViewById(R.id.btn_previewnext);

		mTvName = (TextView) this.findViewById(R.id.tv_song_name);

		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);

		mBtnSet = (ImageButton) findViewById(R.id.btnset);

		mBtnPrev.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The index moves before the duration is read, so getCurPlayerDuration loads the
				// new entry; message 2 then resets the elapsed text and shows the new total, and
				// updateView starts playback. The button is hidden at index 0, which keeps the
				// index from going negative.
				miCurIndex--;
				if (mbPause)
				{
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same sequence as prev; the button is hidden on the last entry, so the index
				// stays below the list size.
				miCurIndex++;
				if (mbPause)
				{
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		mBtnSet.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Playback is stopped before the dialog opens, so the file is not playing while it
				// is being copied and registered.
				stopPlay();
				RingPreviewerActivity.this.onCreateDialog(1).show();
			}
		});
		mBtnDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				stopPlay();
				confirmDelete();
			}
		});

		mBtnPlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				play();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				stopPlayControl();
			}
		});

		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				try
				{
					// Filling the bar as 100 of 100 marks the end whatever the earlier max was;
					// reset returns the player to idle, so the next play() can set a fresh data
					// source.
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();

					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);

					mMyHandler.sendEmptyMessage(2);

				}
				catch (Exception e)
				{
				}
			}

		});

		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
		{
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				try
				{
					if (!mbPause)
					{
						// Maps buffer percent onto the bar's scale: percent 50 with max 30000
						// gives 50 * 30000 / 100 = 15000. The long cast keeps the product from
						// overflowing int.
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));

					}
				}
				catch (Exception e)
				{
				}
			}
		});

		mTvTime = (TextView) findViewById(R.id.tvtime);

		mTvTime.setText("0:00");

		mTvEnd = (TextView) findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// Reports the elapsed playback time once per second
		mProgressThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The loop never checks whether playback is running; it reads the player position
				// once a second until it is interrupted in onDestroy.
				while (true)
				{
					// Position is in milliseconds, the same unit play() uses for the bar's max;
					// 83500 ms becomes 83 seconds for FormatDuration.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);

					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0)
					{
						
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					else
					{
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					mMyHandler.sendMessage(message);
					try
					{
						// onDestroy's interrupt makes sleep throw, and the return ends the thread
						// so onDestroy's join can finish.
						Thread.sleep(1000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return;
					}
				}
			}

		});

		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	}

	/**
	 * Acts only while playing; reset returns the player to idle, which setDataSource requires
	 * before the next load. Locks on the activity together with the play worker and
	 * getCurPlayerDuration.
	 */
	private synchronized void stopPlay()
	{
		if (previewPlayer.isPlaying())
		{
			previewPlayer.stop();
			previewPlayer.reset();

			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Moves to the next wallpaper, sets prev/next visibility and the title, then starts playback.
	 * With a null or empty list it hides navigation, delete and set instead, so no entry is read.
	 */
	private void updateView()
	{
		changeBackground(iWallPos);
		if (mlist != null && mlist.size() > 0)
		{

			if (miCurIndex <= 0)
			{
				mBtnPrev.setVisibility(View.GONE);
			}
			else
			{
				mBtnPrev.setVisibility(View.VISIBLE);
			}
			if (miCurIndex < mlist.size() - 1)
			{
				mBtnNext.setVisibility(View.VISIBLE);
			}
			else
			{
				mBtnNext.setVisibility(View.GONE);
			}

			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			play();
		}
		else
		{
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		bkLayout.startAnimation(animation);

	}

	/**
	 * Stops any playback, loads the current file, prepares synchronously to read its length, then
	 * resets so play() can load it again. Returns "" when loading fails; 125000 ms gives
	 * FormatDuration 125 seconds. mlist must be non-null with a valid miCurIndex, since only
	 * IllegalStateException and IOException are caught.
	 */
	private synchronized String getCurPlayerDuration()
	{
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try
		{
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();

			return OtherUtil.FormatDuration(iDuration / 1000);
		}
		catch (IllegalStateException e)
		{
			previewPlayer.reset();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	private void play()
	{
		// Buttons swap at once on the calling thread; loading and preparing run on the worker so
		// the UI is not blocked.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);

		new Thread(new Runnable()
		{
			public void run()
			{
				// Locks on the activity so stopPlay, getCurPlayerDuration and onDestroy cannot
				// change the player between setDataSource, prepare and start.
				synchronized (RingPreviewerActivity.this) {
				try
				{
					if (mbPause)
					{
						previewPlayer.start();
						mbPause = false;
					}
					else
					{
						String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);

						previewPlayer.prepare();

						previewPlayer.start();

						int iduration = previewPlayer.getDuration();
						// MediaPlayer reports -1 when the length is unknown; clamping to 0 keeps
						// the bar max non-negative.
						if (iduration < 0)
						{
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);

						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
						{
							// A Thread can be started only once, so the progress loop starts on
							// the first full play and later plays reuse it.
							mProgressThread.start();
						}

					}
				}
				catch (Exception e)
				{
					// On any failure the player is reset to idle and the buttons are restored
					// through the handler, because this runs off the UI thread.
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

	/**
	 * Order matters: the list, wallpapers, player and handler must exist before initView and
	 * updateView use them.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = this.getIntent();

		miCurIndex = intent.getIntExtra("cur_index", 0);
		// Unchecked cast; the caller must pass a serializable ArrayList of HashMap entries with
		// "_dir" and "_title" keys.
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");

		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers are read from strWallPath + "version/" + app version + "/".
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator
				+ strVersion
				+ File.separator;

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
	 * An entry with an empty path is reported as a failed delete without asking; otherwise a
	 * yes/cancel dialog confirms the delete.
	 */
	private void confirmDelete()
	{
		String strDir = (String) mlist.get(miCurIndex).get("_dir");
		if (strDir.length() <= 0)
		{
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(
							R.string.title_notice)
					.setMessage(
							R.string.msg_del);

			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// The path is read again when the dialog is confirmed, using the index at
						// that moment.
						String strDir = (String) mlist.get(miCurIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strDir);
						if (strDir.length() > 0)
						{
							File file = new File(strDir);
							try
							{
								if (file.isFile() && file.exists())
								{
									if (!file.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								}
								else
								{
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}

							// The entry is kept when the file could not be deleted (see the
							// return above).
							mlist.remove(miCurIndex);

							// Clamping after removal: deleting index 2 of 3 leaves size 2 and
							// index 1; deleting the only entry leaves size 0 and index -1, which
							// the next lines handle by skipping the duration read and letting
							// updateView hide the controls.
							if (miCurIndex < 0)
							{
								miCurIndex = 0;
							}
							if (miCurIndex >= mlist.size())
							{
								miCurIndex = mlist.size() - 1;
							}

							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();

						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).setCancelable(true).show();
		}

	}

	/**
	 * Restores the buttons and clears the resume flag even when stopPlay does nothing because the
	 * player is idle.
	 */
	private void stopPlayControl()
	{
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);

		mbPause = false;
		stopPlay();
	}

	/**
	 * Called directly by the set button and builds a new dialog each time; miSetType is reset to 0
	 * so the first row is preselected.
	 */
	protected AlertDialog onCreateDialog(int id)
	{
		AlertDialog alert = null;
		switch (id)
		{
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(
							android.R.drawable.ic_dialog_alert)
					.setTitle(
							R.string.ring_picker_title);

			miSetType = 0;

			builder.setSingleChoiceItems(
					R.array.ring_types_a,
					miSetType, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							miSetType = which;
						}
					}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (miSetType)
					{
					case 0: // ring
					{
						String strFile = (String) mlist.get(miCurIndex).get("_dir");

						File file = new File(strFile);
						// The checks short-circuit, so copying and registering run only for an
						// existing regular file.
						if (!file.isFile() || !file.exists() || !addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
						}
						else
						{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
							Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						}
					}
						break;
					case 1: // notification
					{
						String strFile = (String) mlist.get(miCurIndex).get("_dir");
						File file = new File(strFile);
						if (!file.isFile() || !file.exists() || !addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION))
						{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
						}
						else
						{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						}
					}
						break;
					case 2: // alarm
					{
						String strFile = (String) mlist.get(miCurIndex).get("_dir");

						File file = new File(strFile);
						if (!file.isFile() || !file.exists() || !addAndSetRingtone(file, RingtoneManager.TYPE_ALARM))
						{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
						}
						else
						{
							Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
							Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
						}
					}
						break;
					case 3: // contact
						// Registers the file as a ringtone without changing the system default,
						// then opens the contact picker.
						assingToContact();
						break;
					default:
						break;
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});

			alert = builder.create();
			break;
		}
		return alert;
	}

	/**
	 * Returns true only when MediaStore returned a URI; that URI then becomes the system default
	 * for iType.
	 */
	private boolean addAndSetRingtone(File file, int iType)
	{
		boolean bRes = false;
		Uri ringUri = addRingtone(file, iType);
		if (ringUri != null)
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Copies the file into the version folder, describes the copy in ContentValues, and inserts it
	 * into MediaStore. Returns null when the copy's size differs from the source or when any step
	 * throws.
	 */
	private Uri addRingtone(File file, int iType)
	{
		Uri uri = null;
		try
		{
			String strDest = copyMP3(getApplicationContext(), file, iType);
			// copyMP3 returns its path even after a failure; a missing copy has length 0, so a
			// non-empty source is rejected here.
			if (new File(strDest).length() != file.length())
				return null;
			file = new File(strDest);
			ContentValues values = new ContentValues();
			values.clear();

			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			// Exactly one of the alarm, notification and ringtone flags is set true for the chosen
			// type, and IS_MUSIC is false.
			if (iType == RingtoneManager.TYPE_ALARM)
			{
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			}
			else if (iType == RingtoneManager.TYPE_NOTIFICATION)
			{
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			}
			else if (iType == RingtoneManager.TYPE_RINGTONE)
			{
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			}
			Uri mediaUri;

			// getContentUriForPath picks the internal or external audio table from the path.
			mediaUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			String absolutePath = file.getAbsolutePath();
			// Removes any row already pointing at this path, so setting the same file again
			// replaces its row instead of adding a second one.
			getContentResolver().delete(mediaUri,
					MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
			uri = getContentResolver().insert(mediaUri, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Destination is strRingPath + "version/" + app version + "/" + a type folder + the source
	 * name; a ringtone a.mp3 goes to .../version/<version>/ringtone/a.mp3. Parent folders are
	 * created when missing.
	 */
	public static String copyMP3(Context context, File source, int type)
	{

		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator
				+ strVersion
				+ File.separator;
		switch (type)
		{
		// Any other type copies straight into the version folder.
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
		strDest += source.getName();
		try
		{
			File destFile = new File(strDest);

			if (!destFile.getParentFile().exists())
			{
				destFile.getParentFile().mkdirs();
			}
			FileUtil.copyFile(source.getAbsolutePath(), strDest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The destination path is returned even when the copy failed, so callers tell a failed
		// copy by its length.
		return strDest;
	}

	/**
	 * Back stops and resets the player directly; super.onKeyDown then does the default back
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file in MediaStore as a ringtone without setting it as default, and passes the
	 * resulting URI as Intent data to ChooseContactActivity.
	 */
	public void assingToContact()
	{
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File file = new File(strFile);
		Uri ringUri = addRingtone(file, RingtoneManager.TYPE_RINGTONE);

		try
		{
			if (ringUri == null)
			{
				Toast.makeText(this, "error", 1000).show();
			}
			else
			{
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(ringUri);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, "error", 1000).show();
		}
	}

	@Override
	public void onPause()
	{
		Log.i(TAG, "-------------- onPause called !");
		stopPlayControl();
		// Saving the wallpaper index lets the next launch continue the rotation from here.
		AppPreference.putWallPos(iWallPos);
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Holding the activity lock keeps release from running while the play worker or
		// getCurPlayerDuration uses the player. Joining after interrupt waits for the progress
		// loop to end before release; if the thread was never started, join returns at once.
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
	 * what 1 carries the formatted elapsed time; what 2 resets elapsed to 0:00 and shows
	 * mstrCurTotalTime as it is when the message is handled.
	 */
	class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:

				if (mTvTime != null)
				{
					mTvTime.setText((String) msg.obj);
				}
				break;
			case 2:
				if (mTvTime != null)
				{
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
	 * Returns absolute paths of files ending in .jpg or .jpeg, matched case-insensitively; the
	 * list is empty when the directory does not exist.
	 */
	public ArrayList<String> getWalls(String strDir)
	{
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists())
		{
			File[] fSubs = fDir.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String filename)
				{
					String strLowerName = filename.toLowerCase();
					return strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg");
				}
			});

			// listFiles returns null if the path exists but cannot be listed; the loop is then
			// skipped.
			if (fSubs != null)
			for (File wall : fSubs)
			{
				lstWalls.add(wall.getAbsolutePath());
			}
		}

		return lstWalls;
	}

	private void changeBackground(int pos)
	{
		// Each call advances one wallpaper and wraps around: with 3 wallpapers, pos 2 becomes 3 %
		// 3 = 0.
		pos += 1;
		if (bmpBK != null)
		{
			// The previous bitmap is recycled before the next is decoded, so only one is held at a
			// time.
			if (!bmpBK.isRecycled())
			{
				bmpBK.recycle();
				bmpBK = null;
			}
		}

		if (wallList.size() > 0)
		{
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);

			int iWidth = bkLayout.getWidth();
			// Before the first layout pass the width is 0, so the display width is used to size
			// the decoded image.
			if (iWidth == 0)
			{
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);

				iWidth = dm.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);

		}

		if (bmpBK != null)
		{
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		}
		else
		{
			// Clears the background when there are no wallpapers or decoding returned null.
			bkLayout.setBackgroundDrawable(null);
		}
	}

}
