/*
 * Plays ringtone audio files from a list passed in the launching intent, one at a time, over a
 * rotating wallpaper background, and lets the user delete the file or install a copy of it as
 * ringtone, notification sound, alarm or contact ringtone. Prev/next and delete change the current
 * index, read the new file's duration, reset the labels through the handler and call updateView,
 * which swaps the background and starts playback on a worker thread. A single MediaPlayer is
 * shared by the UI thread, the play worker and the progress poller; stopPlay,
 * getCurPlayerDuration, the play worker and onDestroy all lock on the activity. Installing copies
 * the file into a per-type folder, registers it in MediaStore and sets the resulting URI as the
 * default.
 */
package com.quarilio.space.ring;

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
import com.quarilio.space.R;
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
	private final static String			TAG			= "RingPreviewerActivity";
	private LinearLayout				bkLayout;
	private ImageButton					mBtnNext;
	private ImageButton					mBtnPrev;
	private ImageButton					mBtnPlay;
	private ImageButton					mBtnStop;
	private ImageButton					mBtnSet;
	private ProgressBar					mProgressBar;

	private TextView					mTvTime;
	private TextView					mTvEnd;
	private TextView					mTvName;

	private ImageButton					mBtnDelete;

	/**
	 * Entries are maps read by key: "_title" is shown as the song name and "_dir" is the file path
	 * used for playback, deletion and installation.
	 */
	private ArrayList<HashMap<String, Object>>	mlist				= null;

	private MediaPlayer					previewPlayer;
	/**
	 * When true, play resumes the prepared track with start() instead of loading the file again;
	 * prev/next, stop, back and delete clear it.
	 */
	private boolean						mbPause			= false;

	/**
	 * Index into mlist of the shown entry; updateView hides prev at 0 and next at the last entry,
	 * so the buttons keep it in range.
	 */
	private int							miCurIndex;
	private int							miSetType;
	/**
	 * Formatted duration of the current file, shown in the end label when message 2 is handled;
	 * empty when it could not be read.
	 */
	private String						mstrCurTotalTime;
	private Thread						mProgressThread	= null;
	private MyHandler					mMyHandler;
	private Animation					animation;

	private ArrayList<String>			wallList;
	/**
	 * Index of the last wallpaper shown; changeBackground moves it on by one and onPause saves it
	 * in preferences.
	 */
	private int							iWallPos;
	/**
	 * Held so the previous wallpaper bitmap can be recycled before the next one is loaded.
	 */
	private Bitmap						bmpBK;
	
	AdView adView;

	private void initView()
	{
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);
		mBtnPrev = (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton) findViewById(R.id.btn_previewnext);
		mTvName = (TextView) findViewById(R.id.tv_song_name);

		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);

		// Prev and next share one sequence: move the index, read the new file's duration, reset
		// the time labels, then updateView starts playback of the new entry.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				miCurIndex--;

				if (mbPause)
				{
					mbPause = false;
				}

				// getCurPlayerDuration stops any playing track first, so the old file is not still
				// heard once the new one starts.
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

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

		mBtnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				stopPlay();
				RingPreviewerActivity.this.onCreateDialog(1).show();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				stopPlay();

				confirmDelete();

			}
		});

		mBtnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				play();

			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				stopPlayControl();
			}
		});

		// At natural end the bar is filled and the player reset to idle, so the next play can set
		// a data source again.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp)
			{

				try
				{
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();

					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				}
				catch (Exception ex)
				{

				}
			}
		});

		// Scales buffering percent to the bar's millisecond range; for example 40 percent of a max
		// of 30000 gives 12000. The long cast keeps the product from overflowing int.
		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				try
				{
					if (!mbPause)
					{
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
					}
				}
				catch (Exception ex)
				{

				}

			}
		});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");

		mTvEnd = (TextView) findViewById(R.id.tvend);

		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);

		// Polls the player position once a second and posts it to the UI
		mProgressThread = new Thread(new Runnable() {

			@Override
			public void run()
			{
				int iSeconds;
				do
				{
					// Position is in milliseconds, the same unit play uses for the bar's max, so
					// setProgress needs no scaling.
					iSeconds = previewPlayer.getCurrentPosition();

					mProgressBar.setProgress(iSeconds);

					Message msg = new Message();
					msg.what = 1;
					if (mstrCurTotalTime.length() > 0)
					{
						// Whole seconds are formatted; for example 75400 ms becomes 75 seconds.
						msg.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					else
					{
						msg.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}

					// Label text must change on the UI thread, so it goes through the handler as
					// message 1.
					mMyHandler.sendMessage(msg);

					try
					{
						// One-second polling matches the seconds resolution of the time label.
						// The loop ends when the thread is interrupted in onDestroy.
						Thread.sleep(1000);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						// Interrupting the thread in onDestroy makes sleep throw, and returning
						// here ends the loop.
						return;
					}

				}
				while (true);
			}
		});
		
		/* ads init */
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);		
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
	}

	/**
	 * Locked on the activity so it cannot run between the play worker's setDataSource, prepare and
	 * start. A paused or merely prepared player is left as it is.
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

	private void updateView()
	{
		// Every view update also moves the wallpaper on by one.
		changeBackground(iWallPos);
		
		if(mlist!=null && mlist.size()>0)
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
			// Opening the previewer or moving to another entry starts playback at once.
			play();
		}
		else
		{
			// With no entries left, all controls that act on an entry are hidden.
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		
		bkLayout.startAnimation(animation);
	}

	/**
	 * Prepares the file only to read its length, then resets, leaving the player idle; returns an
	 * empty string when the file cannot be opened. Needs a non-empty mlist and a valid index.
	 */
	private synchronized String getCurPlayerDuration()
	{
		String strRing = (String) mlist.get(miCurIndex).get("_dir");

		try
		{
			// setDataSource only works on an idle player, so any running track is stopped and
			// reset first.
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

	/**
	 * Buttons switch at once on the UI thread; the blocking prepare runs on a worker thread under
	 * the activity lock.
	 */
	private void play()
	{
			mBtnPlay.setVisibility(View.INVISIBLE);
			mBtnStop.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run()
				{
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
							// Starts from an idle player, which stopPlay, the completion listener
							// and getCurPlayerDuration all leave behind.
							String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");

							previewPlayer.setDataSource(strLocalFile);
							previewPlayer.prepare();
							previewPlayer.start();

							int iduration = previewPlayer.getDuration();
							// A negative reported duration is clamped to 0 so the bar's max stays
							// non-negative.
							if (iduration < 0)
							{
								iduration = 0;
							}

							mProgressBar.setMax(iduration);
							mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
							// A Thread object can be started only once, so only the first play
							// starts it.
							if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							{
								mProgressThread.start();
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();

						// Reset returns the player to idle after a failed prepare; the buttons are
						// restored through the handler because views may only be touched on the UI
						// thread.
						try {
							previewPlayer.reset();
						} catch (IllegalStateException ex2) {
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);

		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);

		Intent intent = getIntent();
		// Defaults to the first entry when the caller gives no index.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");

		// Wallpapers stored under the current app version's directory
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		iWallPos = AppPreference.getWallPos();

		// The player and handler must exist before initView, which registers player listeners and
		// reads the first duration.
		previewPlayer = new MediaPlayer();

		mMyHandler = new MyHandler();

		mstrCurTotalTime = "";

		initView();
		updateView();
		bkLayout.startAnimation(animation);
	}

	/**
	 * Paths that are empty are rejected before the confirmation dialog is shown.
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
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(
					R.string.msg_del);
			builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// The path is read again at confirmation time from the current index.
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
									// A path that is not an existing regular file is reported as a
									// failure, yet the entry is still removed below.
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}

							// The entry is kept when the file could not be deleted (see the return
							// above).
							mlist.remove(miCurIndex);

							// After removal the index is pulled into range; for example deleting
							// index 2 of 3 leaves size 2, so the index becomes 1. Deleting the
							// only entry leaves -1, which the size check below and the empty
							// branch of updateView both handle.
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
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).setCancelable(true).show();
		}
	}

	/**
	 * Resets buttons and the pause flag even when nothing is playing, so the UI always ends in the
	 * stopped state.
	 */
	private void stopPlayControl()
	{
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}

	/**
	 * Created in onCreate on the main thread, so messages sent from worker threads are handled on
	 * the UI thread. Message 1 carries the elapsed text; message 2 resets elapsed to 0:00 and
	 * shows mstrCurTotalTime.
	 */
	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
				{
					if (mTvTime != null)
					{
						mTvTime.setText((String) msg.obj);
					}
				}
					break;
				case 2:
				{
					if (mTvTime != null)
					{
						mTvTime.setText("0:00");
						mTvEnd.setText(mstrCurTotalTime);
					}
				}
					break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id)
	{
		AlertDialog alertDialog = null;
		switch (id)
		{
			case 1:
				// Reset each time the dialog is built so it matches the item checked at first; the
				// item listener then records the user's choice until OK is pressed.
				miSetType = 0;

				android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						miSetType = which;
					}
				};

				alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.ring_picker_title).setSingleChoiceItems(R.array.ring_types_a, miSetType, listener)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Choice index maps 0 to ringtone, 1 to notification, 2 to alarm
								// and 3 to assigning a contact ringtone.
								switch (miSetType)
								{
									case 0:
									{
										String strFile = (String) mlist.get(miCurIndex).get("_dir");
										File file = new File(strFile);
										if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE))
										{
											Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
											Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
										}
										else
										{
											Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
										}
									}
										break;
									case 1:
									{
										String strFile = (String) mlist.get(miCurIndex).get("_dir");
										File file = new File(strFile);
										if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION))
										{
											Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000)
													.show();
											Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
										}
										else
										{
											Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000)
													.show();
										}
									}
										break;
									case 2:
									{
										String strFile = (String) mlist.get(miCurIndex).get("_dir");
										File file = new File(strFile);
										if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM))
										{
											Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
											Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
										}
										else
										{
											Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
										}
									}
										break;
									case 3:
										RingPreviewerActivity.this.assingToContact();
										break;
								}
							}
						}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).create();

				break;
		}
		return alertDialog;
	}

	/**
	 * Returns true only when a MediaStore row was created; only then is that URI made the system
	 * default for the type.
	 */
	private boolean addAndSetRingtone(File file, int type)
	{
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, type);
		if (ringtoneUri != null)
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
			bRes = true;
		}

		return bRes;
	}

	/**
	 * Returns null when the copy's length differs from the source, or on any exception during
	 * copy, delete or insert.
	 */
	private Uri addRingtone(File file, int type)
	{
		Uri uri = null;
		try
		{
			String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), file, type);

			File destFile = new File(strDest);
			// Comparing lengths is the only check that the copy completed, since copyMP3 returns
			// the path even when copying fails.
			if (destFile.length() != file.length())
				return null;

			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			// Exactly one of alarm, notification and ringtone is flagged true to match the type;
			// music is always false.
			if (type == RingtoneManager.TYPE_ALARM)
			{
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

			}
			else if (type == RingtoneManager.TYPE_NOTIFICATION)
			{
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			else if (type == RingtoneManager.TYPE_RINGTONE)
			{
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri uriAudio = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());

			String absolutePath = destFile.getAbsolutePath();
			// Deleting any row for the same path first stops a repeated install of one file from
			// adding duplicate rows.
			getContentResolver().delete(uriAudio, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });

			uri = getContentResolver().insert(uriAudio, contentValues);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return uri;
	}

	/**
	 * Destination is the ring folder, "version", the app version, a per-type subfolder and the
	 * source's name; types other than the three handled get no subfolder. Missing folders are
	 * created, and the path is returned whether or not the copy succeeded.
	 */
	public static String copyMP3(Context context, File srcFile, int type)
	{
		String strVersion = DefUtils.getAppVersion(context);
		
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				strDest += "ringtone/";
			}
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				strDest += "notification/";
			}
				break;
			case RingtoneManager.TYPE_ALARM:
				strDest += "alarm/";
				break;
		}

		strDest += srcFile.getName();

		try
		{
			File file = new File(strDest);
			if (!file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}

			FileUtil.copyFile(srcFile.getAbsolutePath(), strDest);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back stops playback before the activity closes, so sound does not go on after it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the copy as a ringtone-type media entry without making it the system default, then
	 * hands its URI to the contact picker as intent data.
	 */
	public void assingToContact()
	{
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE);

		try
		{
			if (ringtoneUri != null)
			{
				Intent intent = new Intent(this, ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(RingPreviewerActivity.this, "error", 1000).show();
		}
	}

	@Override
	public void onPause()
	{
		Log.i(TAG, "-------------- onPause called !");
		stopPlayControl();
		// Saving the position lets the next opening continue the wallpaper rotation from here.
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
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
	 * Lists .jpg and .jpeg files in any letter case; returns an empty list when the folder is
	 * missing or cannot be listed.
	 */
	public ArrayList<String> getWalls(String strDir)
	{
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists())
		{
			File[] fSubs = fDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename)
				{
					String strLowerName = filename.toLowerCase();
					return strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg");
				}
			});
			if (fSubs != null)
			for (File f : fSubs)
			{
				lstWalls.add(f.getAbsolutePath());
			}
		}

		return lstWalls;
	}

	private void changeBackground(int pos)
	{
		// Shows the wallpaper after the given one and wraps; for example with 3 walls and position
		// 2 the result is 3 % 3 = 0.
		pos = pos + 1;
		if (bmpBK != null && !bmpBK.isRecycled())
		{
			bmpBK.recycle();
			bmpBK = null;
		}
		if(wallList.size()>0)
		{
			iWallPos = pos % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// Before first layout the view's width is 0, so the screen width is used for decoding
			// instead.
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
			// With no wallpapers, or a bitmap that failed to load, the background is cleared.
			bkLayout.setBackgroundDrawable(null);
		}
	}
}
