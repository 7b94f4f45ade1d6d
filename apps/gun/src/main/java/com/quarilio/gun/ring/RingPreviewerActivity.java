/*
 * Previews a list of audio files passed in the launching intent and lets the user step through
 * them, play or stop each one, delete it, or set it as the ringtone, notification sound or alarm,
 * or give it to a contact. One shared MediaPlayer is used both to probe each file's duration and
 * to play it. stopPlay, getCurPlayerDuration, the loader thread in play and onDestroy all lock on
 * the activity, so they never use the player at the same time. A polling thread reads the player
 * position every second and posts it to MyHandler, which updates the time labels on the UI thread.
 * Each view update also moves the background to the next JPEG from a folder named after the app
 * version.
 */
package com.quarilio.gun.ring;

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
import com.quarilio.gun.R;
import com.quarilio.gun.SplashActivity;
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
	// ProgressBar that shows the progress of audio playing
	private ProgressBar mProgressBar;
	/**
	 * The player is reset after each duration probe, so it is back in the idle state before the
	 * next setDataSource call.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * Comes from the "cur_list" extra, and each entry is read by its "_title" and "_dir" (file
	 * path) keys. If the extra is missing the list is null, and updateView then hides the
	 * navigation and action buttons.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * While the list is not empty this must stay between 0 and size-1. The prev and next buttons
	 * are hidden at the two ends, so clicking them keeps it in range.
	 */
	private int miCurIndex;//current list index
	AdView adView;
	/**
	 * Created on the UI thread in onCreate, so messages posted from worker threads are handled on
	 * the UI thread.
	 */
	private MyHandler mMyHandler;
	/**
	 * While this is true, play() calls start() without reloading the source. Navigation, the stop
	 * control and the back key all clear it.
	 */
	private boolean mbPause = false;
	/**
	 * Started by the first successful play, and only while its state is NEW. onDestroy ends it by
	 * interrupting it.
	 */
	private Thread mProgressThread = null;
	/**
	 * Formatted total duration, which message 2 shows in the end label. It is empty when probing
	 * the file fails.
	 */
	private String mstrCurTotalTime;
	
	private final static String TAG = "RingPreviewerActivity";
	
	private LinearLayout bkLayout;
	/**
	 * Absolute paths of the wallpaper images. iWallPos indexes this list and is saved through
	 * AppPreference in onPause.
	 */
	private ArrayList<String> wallList;
	private int iWallPos;
	private ImageButton mBtnPrev, mBtnNext, mBtnPlay, mBtnStop, mBtnDelete, mBtnSet;
	private TextView mTvTime, mTvEnd, mTvName;
	
	private Animation animation;
	private Bitmap bmpBK;
	
	/**
	 * Choice made in the set dialog: 0 ringtone, 1 notification, 2 alarm, 3 contact.
	 */
	private int miSetType;
	
	/**
	 * Binds the views and wires the buttons and player listeners, probes the first duration,
	 * creates the polling thread without starting it, and adds a banner ad. It needs
	 * previewPlayer, mMyHandler and mlist to be set up first.
	 */
	private void initView()
	{
		bkLayout = (LinearLayout)findViewById(R.id.bk_layout);		
		mBtnPrev = (ImageButton)findViewById(R.id.btn_previewprev);
		mBtnNext = (ImageButton)findViewById(R.id.btn_previewnext);
		mTvName = (TextView)findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar)findViewById(R.id.pbview);
		mBtnPlay = (ImageButton)findViewById(R.id.btnplay);
		mBtnStop = (ImageButton)findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton)findViewById(R.id.btnpause);
		mBtnSet = (ImageButton)findViewById(R.id.btnset);
		//prev
		mBtnPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// There is no bounds check here, because the prev button is hidden at index 0.
				miCurIndex--;
				if(mbPause)
					mbPause = false;
				// Probing stops any playback and resets the player, so the play() that updateView
				// calls loads the new item from scratch.
				mstrCurTotalTime = getCurPlayerDuration();
				// Message 2 sets the elapsed label to 0:00 and shows the newly probed total.
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		//next
		mBtnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				miCurIndex++;
				if(mbPause)
					mbPause = false;
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
			
		});
		//show set ringtone dialog
		mBtnSet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopPlay();
				// Called directly, so each click builds a new dialog with the choice reset to
				// ringtone.
				onCreateDialog(1).show();
			}
		});
		//delete
		mBtnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopPlay();
				confirmDelete();
			}
		});
		//play
		mBtnPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				play();
			}
		});
		//stop
		mBtnStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopPlayControl();
			}
		});
		
		//on complete listener for preview player
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				try
				{
					// The bar is forced full on a 0–100 scale whatever the duration was. The next
					// play() sets the maximum back to the duration in milliseconds.
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					// Reset puts the player back in the idle state, so the next play() can call
					// setDataSource again.
					previewPlayer.reset();
					//set play btn visible
					mBtnPlay.setVisibility(View.VISIBLE);
					//set status to be stop
					mBtnStop.setVisibility(View.INVISIBLE);
					//reset
					mMyHandler.sendEmptyMessage(2);
				}
				catch (Exception e)
				{
				}
			}
		});
		
		//set the buffering update listener for preview player
		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				try{
					// The long cast keeps percent * max from overflowing int for long durations.
					// For example, 50 percent of a maximum of 240000 ms gives 120000.
					if(!mbPause)
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
				}catch(Exception e){
				}
			}
		});
		
		//the start time
		mTvTime = (TextView)findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		//the end time
		mTvEnd = (TextView)findViewById(R.id.tvend);
		// mlist must be non-null and miCurIndex in range, because only IllegalStateException and
		// IOException are caught inside the probe.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		// Each second this reads the position in milliseconds, which matches the bar's maximum set
		// in play(). It then posts message 1 with the elapsed whole seconds formatted. An
		// interrupt during the sleep throws, which makes the loop return and ends the thread.
		mProgressThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(true)
				{
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if(mstrCurTotalTime.length() > 0)
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000); 
					else
						message.obj = OtherUtil.FormatDuration(iSeconds / 1000);  
					mMyHandler.sendMessage(message);
					try{
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						return;
					}
				}
			}
		});
		
		// The banner is shown only when SplashActivity.mAdsList has at least two entries, and the
		// entry at index 1 is used as the ad unit id.
		if(SplashActivity.mAdsList.size() > 1){
			String sAds = SplashActivity.mAdsList.get(1);
			adView = new AdView(this, AdSize.BANNER, sAds);
			LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}
	
	/**
	 * Acts only while the player is playing, so an idle player is left as it is.
	 */
	private synchronized void stopPlay()
	{
		if(previewPlayer.isPlaying())
		{
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each call moves to the next background, sets the prev/next visibility, shows the title and
	 * starts playback automatically. For example, with 3 entries at index 2, prev is shown and
	 * next is hidden.
	 */
	private void updateView()
	{
		changeBackground(iWallPos);
		if(mlist != null && mlist.size() > 0)
		{
			if(miCurIndex <= 0)
				mBtnPrev.setVisibility(View.GONE);
			else
				mBtnPrev.setVisibility(View.VISIBLE);

			if(miCurIndex < mlist.size() - 1)
				mBtnNext.setVisibility(View.VISIBLE);
			else
				mBtnNext.setVisibility(View.GONE);
				
			String strTitle = (String)mlist.get(miCurIndex).get("_title");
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
	 * Loads the file synchronously on the calling thread, reads its duration in milliseconds, then
	 * resets the player. For example, 95000 ms is formatted from 95 seconds. Returns an empty
	 * string on failure.
	 */
	private synchronized String getCurPlayerDuration()
	{
		String strRing = (String)mlist.get(miCurIndex).get("_dir");
		try
		{
			// setDataSource is only allowed in the idle state, so any playback has to be stopped
			// and reset first.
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
	
	//start play
	private void play()
	{
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (RingPreviewerActivity.this) {
				try
				{
					if(mbPause)
					{
						previewPlayer.start();
						mbPause = false;
					}
					else
					{
						String strLocalFile = (String)mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// getDuration can return -1 when the duration is unknown, so it is clamped
						// to keep the bar's maximum from going negative.
						if(iduration < 0)
							iduration = 0;
						mProgressBar.setMax(iduration);
						// The end label is not updated here. The new total shows only once a
						// message 2 is handled.
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// A Thread can be started only once, so later plays skip this because the
						// state is no longer NEW.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							mProgressThread.start();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// reset() can itself throw in some states. That is swallowed so the button
					// restore below still runs.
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
	 * The player and handler are created before initView, because initView registers listeners on
	 * the player and the label code sends messages to the handler.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
	    Intent intent = getIntent(); 
	    // cur_index defaults to 0, and cur_list is cast unchecked from the serializable extra.
	    miCurIndex = intent.getIntExtra("cur_index", 0);
	    mlist = (ArrayList<HashMap<String, Object>>)intent.getSerializableExtra("cur_list");
	    String strVersion = DefUtils.getAppVersion(getApplicationContext());
	    // The wallpaper folder is strWallPath + "version/<app version>/".
	    String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
	    wallList = getWalls(curVerWallPath);
	    // changeBackground shows the image at pos + 1, so each opening starts from the image after
	    // the saved one.
	    iWallPos = AppPreference.getWallPos();
	    
	    previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		
		initView();
		updateView();
		bkLayout.startAnimation(animation);
	}
	
	// delete one file
	private void confirmDelete()
	{
		if(((String)mlist.get(miCurIndex).get("_dir")).length() <= 0)
		{
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(R.string.msg_del);

		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{											
					// The path is read again when Yes is clicked, using the index at that moment.
					String strDir = (String)mlist.get(miCurIndex).get("_dir");
					Log.i(TAG, "confirmDelete: " +strDir);
					if (strDir.length() <= 0)
						return;

					File file = new File(strDir);
					try
					{
						if(file.isFile() && file.exists())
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
					// The entry is removed unless deleting the file failed, and the index is
					// clamped to the shortened list. When the list becomes empty the index is -1
					// and updateView hides the navigation buttons, Delete and Set.
					mlist.remove(miCurIndex);
					if(miCurIndex < 0) miCurIndex = 0;
					// For example, deleting the last of three entries, at index 2, leaves size 2,
					// so the index becomes 1.
					if(miCurIndex >= mlist.size()) miCurIndex = mlist.size() - 1;
					// Only probed while entries remain, because getCurPlayerDuration indexes into
					// mlist.
					mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
					mMyHandler.sendEmptyMessage(2);
					updateView();
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.setCancelable(true).show();
	}

	/**
	 * Resets the buttons and the pause flag whether or not anything is playing, then stops the
	 * player. Used by the stop button and by onPause.
	 */
	private void stopPlayControl()
	{
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}	
	
	/**
	 * Only id 1 builds a dialog. 0 and any other id return null, so callers that call show() on
	 * the result must pass 1.
	 */
	protected AlertDialog onCreateDialog(int id)
	{
		AlertDialog dialog;
		switch (id)
		{
			case 0:
			dialog = null;
			break;
			
			case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.ring_picker_title);
			
			// Reset so the value matches the item shown as pre-selected. The choice listener
			// changes it on each tap, and OK reads it.
			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a,
			miSetType, 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					miSetType = which;
				}
			});
			
			builder.setPositiveButton(R.string.btn_ok,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String strFile;
					switch (miSetType)
					{
						//set ringtone
						case 0:
							strFile = (String)mlist.get(miCurIndex).get("_dir");
							File file = new File(strFile);
							// set ringtone, add to database and set
							if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE))
							{
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
								Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
							}
							else
							{
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
							}
							break;
						//set notification sound
						case 1:
							strFile = (String)mlist.get(miCurIndex).get("_dir");
							file = new File(strFile);
							//set notification, add to database and set
							if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION))
							{
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
								Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
							}
							else
							{
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
							}
							break;
							
							//set alarm sound
							case 2:
							strFile = (String)mlist.get(miCurIndex).get("_dir");
							file = new File(strFile);
							// set alarm, add to database and set
							if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM))
							{
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
								Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
							}
							else
							{
								Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
							}
							break;
							
							//assign to contact
							case 3:
								// Unlike the other cases, this passes the path on without checking
								// that the file exists.
								assingToContact();
								break;			
						}
				}
			});
			
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// do nothing
				}
			});
			dialog = builder.create();
			break;
			
			default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Returns true only when the media store insert gives back a URI, and in that case makes it
	 * the system default for iType.
	 */
	private boolean addAndSetRingtone(File file, int iType)
	{
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, iType);
		if (ringtoneUri != null)
		{
			RingtoneManager.setActualDefaultRingtoneUri(this, iType, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Copies the file into a folder for its type, checks the copy, then replaces any media store
	 * row for the copied path with a new row flagged for that type. Returns null on a size
	 * mismatch or on any exception.
	 */
	private Uri addRingtone(File file, int iType)
	{
		Uri uri = null;
		try
		{
			String strDest = copyMP3(getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			// copyMP3 swallows its own errors, so a failed or partial copy shows up here as a
			// length mismatch. For example, a 512000-byte source against a missing destination,
			// whose length reads as 0, gives null.
			if (destFile.length() != file.length())
				return null;

			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(android.provider.MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(android.provider.MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(android.provider.MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// Exactly one of the three type flags is set true. Any other iType adds no flags at
			// all.
			if (iType == RingtoneManager.TYPE_ALARM)
			{
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			else if (iType == RingtoneManager.TYPE_NOTIFICATION)
			{
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			else if (iType == RingtoneManager.TYPE_RINGTONE)
			{
				contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
				contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}

			// Picks the audio content table that matches the storage the path is on.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String strPath = destFile.getAbsolutePath();
			//DELETE OLD RECORD
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { strPath });
			//ADD NEW RECORD
			uri = getContentResolver().insert(contentUri, contentValues);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return uri;
	}
		
	public static String copyMP3(Context c, File f, int type)
	{
		String strVersion = DefUtils.getAppVersion(c);
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			strDest = strDest + "ringtone/";
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest = strDest + "notification/";
			break;
			
		case RingtoneManager.TYPE_ALARM:
			strDest = strDest + "alarm/";
			break;
			
		}
		strDest = strDest + f.getName();
		try
		{
			File file = new File(strDest);
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strDest;
	}
	
	/**
	 * On back, the player is stopped and reset directly rather than through stopPlay. Default key
	 * handling then runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// assign to contact
	public void assingToContact()
	{
		stopPlay();
		String strFile = (String)mlist.get(miCurIndex).get("_dir");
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
			Toast.makeText(this, "error", 1000).show();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "error", 1000).show();
		}
	}
	//progress handler
	class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					if(mTvTime != null)
						mTvTime.setText((String)msg.obj);
					break;
				case 2:
					if(mTvTime != null)
					{
						mTvTime.setText("0:00");
						mTvEnd.setText(mstrCurTotalTime);
					}
					break;
			}
			super.handleMessage(msg);
		}
	}
	
	@Override
	public void onPause()
	{
		Log.i("RingPreviewerActivity", "-------------- onPause called !");
		// Playback stops whenever the activity leaves the foreground, and the wallpaper index is
		// saved for the next opening.
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holds the same lock as play's loader, so release cannot happen in the middle of a
		// prepare. The polling thread is interrupted and joined before release so it never reads a
		// released player. If the thread was never started, join returns at once.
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
	 * Returns the absolute paths of .jpg and .jpeg files, matched case-insensitively, in the order
	 * listFiles gives them. The list is empty when the folder is missing or cannot be listed.
	 */
	public ArrayList<String> getWalls(String strDir)
	{
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if(fDir.exists())
		{
			File[] fSubs = fDir.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					String strLowerName = filename.toLowerCase();
					return strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg");
				}
			});
			if (fSubs != null)
			for(File f : fSubs)
				lstWalls.add(f.getAbsolutePath());
		}
		return lstWalls;
	}
	
	/**
	 * Recycles the previous bitmap before loading the next one, at (pos + 1) % size. For example,
	 * with 3 images and pos 2 it shows index 0. When there are no images the background is cleared
	 * and iWallPos is left unchanged.
	 */
	private void changeBackground(final int pos)
	{
		int next = pos + 1;
		if(bmpBK != null && !bmpBK.isRecycled())
		{
			bmpBK.recycle();
			bmpBK = null;
		}
		if(wallList.size() > 0)
		{
			iWallPos = next % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
			// Before layout has happened the width is 0, so the display width is used instead.
			if(iWidth == 0)
			{
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				iWidth = dm.widthPixels;
			}
            bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		if(bmpBK != null)
		{
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		}
		else
			bkLayout.setBackgroundDrawable(null);
	}
}
