/*
 * Previews a list of sound files one at a time with a single MediaPlayer, and lets the user step
 * through them, delete the current file, or make it the ringtone, notification sound, alarm or a
 * contact's ringtone. The list and start index come from the launching Intent, and miCurIndex
 * picks the entry whose "_dir" path and "_title" drive playback and the shown name. play()
 * prepares and starts the player on a worker thread that locks the activity, the same lock
 * stopPlay and getCurPlayerDuration take. A separate progress thread reads the player position
 * every second and posts it through MyHandler. Each view refresh also moves the background to the
 * next JPEG wallpaper, and that position is saved on pause.
 */
package com.quarilio.Tattoo.ring;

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
import com.quarilio.Tattoo.R;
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
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private ImageButton mBtnSet;
	private ImageButton mBtnDelete;
	private ImageButton mBtnNext;
	private ProgressBar mProgressBar;
	private TextView mTvName;
	private TextView mTvTime;
	private TextView mTvEnd;

	private LinearLayout bkLayout;
	
	private Animation animation;

	/**
	 * Index into mlist of the entry shown and played; updateView hides prev at 0 and next at the
	 * last index, so the buttons keep it in range.
	 */
	private int miCurIndex;
	/**
	 * Each entry maps "_dir" to a file path and "_title" to the display name.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * When true, play() calls start() on the already prepared player instead of loading the
	 * current file; prev, next, stop and back clear it.
	 */
	private boolean mbPause = false;

	private MyHandler mMyHandler;
	/**
	 * Formatted total length of the current file, written to mTvEnd when MyHandler gets message 2;
	 * empty when the length could not be read.
	 */
	private String mstrCurTotalTime;
	/**
	 * Started at most once, by the first successful play(), and ended in onDestroy.
	 */
	private Thread mProgressThread = null;
	private ArrayList<String> wallList;
	/**
	 * Index in wallList of the background last shown; each updateView advances it by one and
	 * onPause saves it.
	 */
	private int iWallPos;
	
	/**
	 * Choice from the picker: 0 ringtone, 1 notification, 2 alarm, 3 contact, as the OK handler's
	 * switch maps them.
	 */
	private int miSetType;
	/**
	 * Current background bitmap, recycled before the next one is loaded.
	 */
	private Bitmap bmpBK;
	
	AdView adView;

	/**
	 * Must run after previewPlayer and mMyHandler exist, because it registers player listeners and
	 * calls getCurPlayerDuration, which reads mlist at miCurIndex.
	 */
	private void initView() {
		bkLayout = (LinearLayout)findViewById(R.id.bk_layout);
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
				// Clearing mbPause makes the next play() load the new file; the new total is read
				// before updateView starts playback, and message 2 resets the elapsed label to
				// 0:00.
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
				// Playback stops before the picker so the chosen file is not playing while it is
				// copied and registered.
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
		
		// Resetting returns the player to idle so the next play() can set a data source again; the
		// buttons and time labels go back to their stopped state.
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
					if (!mbPause) {
						// Buffered percent is scaled to the bar's maximum, which play() sets to
						// the duration in ms; 40% of 30000 gives 12000. The long cast keeps
						// percent times max from overflowing int.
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
		

		// Progress is set in ms to match the bar maximum; message 1 carries the elapsed time in
		// seconds as text. An interrupt during sleep ends the loop, which is how onDestroy stops
		// it.
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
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

		// Adds a banner ad view to adlayout and requests an ad.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
		layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
	}

	/**
	 * Acts only while the player is playing. Taking the activity lock keeps it from running in the
	 * middle of play()'s prepare and start, and the reset leaves the player idle for the next data
	 * source.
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
	 * Each call advances the background, then with a non-empty list sets the title and starts
	 * playback. For a list of 3 at index 2, prev is shown and next hidden. An empty list hides
	 * navigation, delete and set.
	 */
	private void updateView() {
		changeBackground(iWallPos);
		if (mlist!=null && mlist.size() > 0) {
			if ( miCurIndex <= 0) {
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
	 * Loads the current file only to read its length: playback stops, the player prepares
	 * synchronously, and it is reset again so play() can load the file. 95000 ms is formatted as
	 * FormatDuration(95); a failed prepare returns "".
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String)mlist.get(miCurIndex).get("_dir");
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


	private void play() {
		// Buttons switch at once on the UI thread; the slow prepare runs on the worker thread
		// below.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The whole prepare and start sequence holds the activity lock, so stopPlay,
				// getCurPlayerDuration and onDestroy wait for it.
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String)mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// A negative duration is clamped to 0 so the progress bar gets a valid
						// maximum.
						iduration = iduration >= 0 ? iduration : 0;
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration/1000);
						// A Thread can be started only once, so only a progress thread still in
						// state NEW is started; later plays reuse the running one.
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
					// On failure the buttons are restored through the handler, which runs the
					// Runnable on the main thread where it was created.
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
		// Order matters: the list, index, wallpapers, player and handler must all be set before
		// initView, which uses each of them.
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		Intent intent = this.getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
		
		String strVersion = DefUtils.getAppVersion(this.getApplicationContext());
		// Wallpapers are read from DefUtils.strWallPath plus "version", the app version and a
		// separator.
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
	 * An empty path shows the failure toast without asking. The Yes handler reads the entry again
	 * when clicked.
	 */
	private void confirmDelete() {
		String strFile = (String)mlist.get(miCurIndex).get("_dir");
		if ( strFile.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.title_notice)
		.setMessage(R.string.msg_del);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String strDir = (String)mlist.get(miCurIndex).get("_dir");
					Log.i(TAG, "confirmDelete: " + strDir );
					if ( strDir.length() <= 0) {
						return;
					}
					File file = new File(strDir);
					try
					{
						// A path that is not an existing regular file only gets a failure toast.
						if (!file.isFile() || !file.exists())
							Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
						else {
						if (!file.delete()) {
							Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							return;
						}
						Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
							}
					}
					catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
					}

					// The entry is removed from the list unless deleting the file failed. The
					// index is then clamped into range; an empty list leaves it at -1.
					mlist.remove(miCurIndex);
					if (miCurIndex < 0) {
						miCurIndex = 0;
					}
					// Deleting index 2 of a 3-entry list leaves 2 entries, so the index is clamped
					// to 1.
					if (miCurIndex >= mlist.size()) {
						miCurIndex = mlist.size() - 1;
					}
					
					// The duration is read only for a non-empty list, since getCurPlayerDuration
					// indexes mlist.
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
	 * Full stop used by the stop button and onPause; clearing mbPause makes the next play() reload
	 * the file from the start.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}

	@Override
	protected AlertDialog onCreateDialog(int iParam) {
		AlertDialog dialog = null;
		switch (iParam) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.ring_picker_title);
			// Reset to 0 each time so the preselected first item matches miSetType if the user
			// taps OK without choosing.
			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a, miSetType,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
							miSetType = which;
						}
					});
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
				
				// Applies the current file as the default sound of iType. The success toast
				// needs the file to exist and addAndSetRingtone to succeed.
				private void deal(int iType, int iSuccessMsg, int iFailMsg, String strLogPrefix)
				{
							String strFile = (String) mlist.get(miCurIndex).get(
									"_dir");
							File file = new File(strFile);
							if (file.isFile() && file.exists() && addAndSetRingtone(file, iType)) {
								
								Toast.makeText(RingPreviewerActivity.this, iSuccessMsg,
										1000).show();
								Log.i(TAG, strLogPrefix + "ringtone file.getAbsolutePath() = "
										+ file.getAbsolutePath());
							} else {
								Toast.makeText(RingPreviewerActivity.this, iFailMsg,
										1000).show();
							}
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choice 3 goes to the contact flow, which registers the file as a
							// ringtone without changing the system default.
							switch (miSetType) {
							case 0:
								deal(RingtoneManager.TYPE_RINGTONE, R.string.tip_set_ringtone_success,
										R.string.tip_set_ring_failed, "");
								break;
							case 1:
								deal(RingtoneManager.TYPE_NOTIFICATION, R.string.tip_set_notification_success,
										R.string.tip_set_notification_failed, miSetType + "  ");
								break;
							case 2:
								deal(RingtoneManager.TYPE_ALARM, R.string.tip_set_alarm_success,
										R.string.tip_set_alarm_failed, miSetType + "  ");
						break;
					case 3:
						assingToContact();
						break;
					default:
						break;
					}
				}
			});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {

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
	 * True only when MediaStore returned a row Uri; only then is the system default for iType
	 * pointed at it.
	 */
	private boolean addAndSetRingtone(File file, int iType) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, iType);
		if (ringtoneUri != null) {
			android.media.RingtoneManager.setActualDefaultRingtoneUri(this,
					iType, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Copies the file into the folder for iType and rejects a copy whose length differs from the
	 * source, such as one that failed partway. Any exception gives null.
	 */
	private Uri addRingtone(File file, int iType) {
		Uri uri = null;
		try {
			
			String strDest = copyMP3(getApplicationContext(), file, iType);
			File destFile = new File(strDest);
			if (destFile.length() != file.length())
				return null;
			ContentValues contentValues = new ContentValues();
			contentValues.clear();
			contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
			contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
			contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			
			// Only the chosen kind's flag is true; a type outside these three leaves all four
			// flags unset.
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
			
			// The content Uri is chosen from the copy's path, so it names the audio table holding
			// that location.
			Uri newUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();
			// Rows already holding this path are deleted first, so setting the same file again
			// does not leave duplicate rows.
			getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
			uri = getContentResolver().insert(newUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Builds DefUtils.strRingPath plus "version", the app version, a per-type folder and the
	 * source name; a notification file a.mp3 lands in .../notification/a.mp3. Other types get no
	 * subfolder. Copy errors are only printed and the path is still returned, so callers check the
	 * copy's length.
	 */
	public static String copyMP3(Context c, File f, int type) {
		String strVersion = DefUtils.getAppVersion(c);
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
		}
		strDest = strDest + f.getName();
		try {
			File destFile = new File(strDest);
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player before the default handling; the super result is
		// returned so Back still acts as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file as a ringtone in MediaStore and passes its Uri as Intent data to
	 * ChooseContactActivity; a null Uri or a failed start shows an error toast.
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String)mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f,
				RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this,
						ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			} else {
				Toast.makeText(this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "error", 1000).show();
		}
	}

	/**
	 * Stops playback and saves the wallpaper index so the next launch continues the rotation.
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holding the lock waits for a play() worker to finish. Interrupt ends the progress
		// thread's sleep and join waits for it, so it cannot read the player after release; join
		// returns at once for a thread that never started.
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
	 * Matches .jpg and .jpeg in any case; a missing directory or a null listing gives an empty
	 * list, and files keep the order listFiles returns.
	 */
	public ArrayList<String> getWalls(String strDir) 
	{
		ArrayList<String> lstWalls = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubs = fDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					return strLowerName.endsWith(".jpg")|| strLowerName.endsWith(".jpeg");
							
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
	 * Shows the wallpaper after pos, wrapping: pos 4 with 5 wallpapers gives index 0. Before
	 * layout the view width is 0, so the screen width is used. With no wallpapers or a null bitmap
	 * the background is cleared.
	 */
	private void changeBackground(int pos) {
		int i = pos + 1;
		if (bmpBK != null && !bmpBK.isRecycled() ) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size() > 0) {
			iWallPos = i % wallList.size();
			String strBackFile = wallList.get(iWallPos);
			int iWidth = bkLayout.getWidth();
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

	/**
	 * Created in onCreate on the main thread, so both messages update the labels there: 1 shows
	 * the elapsed text in obj, 2 resets it to 0:00 and shows the total.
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
			}
			super.handleMessage(msg);
		}
	}

}
