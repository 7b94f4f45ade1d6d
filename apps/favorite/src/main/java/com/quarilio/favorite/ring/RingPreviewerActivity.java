/*
 * Plays a list of audio files passed in the launching intent, one at a time, over a rotating
 * wallpaper background, and lets the user step through them, delete the current file, or install
 * it as ringtone, notification, alarm or contact ringtone. Navigation and deletion both end in
 * updateView, which refreshes the buttons and title, advances the background and calls play. play
 * prepares the MediaPlayer on a background thread while holding the activity's monitor, the same
 * lock that stopPlay, getCurPlayerDuration and onDestroy take. A single polling thread, started on
 * the first successful play, sends position updates through MyHandler, which also resets the time
 * labels on message 2. Installing a sound copies it into a per-type folder under a versioned ring
 * path, registers it with MediaStore, and then either sets it as the system default or hands its
 * uri to ChooseContactActivity.
 */
package com.quarilio.favorite.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.view.View.OnClickListener;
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
import com.quarilio.favorite.R;
import com.quarilio.favorite.SplashActivity;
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
	 * Entries come from the intent; each map is read for "_title" (shown name) and "_dir" (file
	 * path). When the list is non-empty, miCurIndex is expected to stay within its bounds.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	private MediaPlayer previewPlayer;
	private int miCurIndex;
	/**
	 * When true, play resumes the already loaded player with start() instead of loading the
	 * current entry again. Navigation, stop and the back key clear it.
	 */
	private boolean mbPause = false;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private ImageButton mBtnSet;
	private ImageButton mBtnDelete;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop;
	private TextView mTvName;
	private ProgressBar mProgressBar;
	private TextView mTvTime;
	private TextView mTvEnd;
	/**
	 * Checked index in the set-as dialog. The positive button's switch maps 0 to ringtone, 1 to
	 * notification, 2 to alarm and 3 to contact.
	 */
	private int miSetType;
	private LinearLayout bkLayout;
	private Bitmap bmpBK;
	/**
	 * Index into wallList of the shown background. changeBackground advances it by one on every
	 * call, wrapping at the list size.
	 */
	private int iWallPos;
	private ArrayList<String> wallList;

	private MyHandler mMyHandler;
	private Thread mProgressThread = null;
	/**
	 * Formatted length of the current entry, or empty when it could not be read. Message 2 copies
	 * it into mTvEnd.
	 */
	private String mstrCurTotalTime;
	//for ads
	AdView adView;
	private Animation animation;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		animation = AnimationUtils.loadAnimation(this,R.anim.pump_bottom);

		Intent intent = getIntent();
		// With no extra, the first entry is used.
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("cur_list");
		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// Wallpapers live in a folder keyed by app version, the same layout copyMP3 uses under the
		// ring path.
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		wallList = getWalls(curVerWallPath);
		// The saved position is advanced by one before use, so each visit to this screen shows the
		// next wallpaper.
		iWallPos = AppPreference.getWallPos();
		
		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		// Must follow the player and handler creation, because initView registers listeners on
		// previewPlayer and reads the first entry's duration through it.
		initView();
		updateView();
		bkLayout.startAnimation(animation);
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

		mBtnPrev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// updateView hides Prev at index 0, so this decrement cannot go below zero.
				miCurIndex--;
				if (mbPause) {
					mbPause = false;
				}
				// getCurPlayerDuration also stops and resets the player, so the play call inside
				// updateView starts from idle with the new entry. Message 2 then shows 0:00 and
				// the new total.
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		mBtnNext.setOnClickListener(new OnClickListener() {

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
		mBtnSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback stops before the dialog so the preview does not keep sounding while a
				// type is chosen.
				stopPlay();
				onCreateDialog(1).show();
			}
		});
		mBtnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlay();
				confirmDelete();
			}
		});

		mBtnPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				play();
			}
		});
		mBtnStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlayControl();
			}
		});

		
		previewPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {

					// On completion the bar is filled and the player reset to idle, so a later
					// play can set a new data source.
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
		previewPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {

					// Buffering percent is scaled to the bar, whose max is the duration in ms after
					// play, and shown as its secondary progress. This update is skipped while paused.
					if (!mbPause) {
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
					}

				} catch (Exception ex) {
				}
				
			}
		});

		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		// The total is read by briefly preparing the current file; it is empty if that fails.
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		// Polls the player position once a second and posts it as message 1 for the time label.
		// The thread is started only from play(), on the first play, since a Thread can be started
		// once; it ends when interrupted in onDestroy.
		mProgressThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					// Position is in milliseconds. It drives the bar directly, because play sets
					// the bar's max to the duration in milliseconds, and is divided by 1000 for
					// the label: 65000 ms becomes 65 seconds.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message message = new Message();
					message.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						message.obj = OtherUtil
								.FormatDuration(iSeconds / 1000);
					} else {
						message.obj = OtherUtil
								.FormatDuration(iSeconds / 1000);
					}

					mMyHandler.sendMessage(message);
					try {
						// An interrupt, whether it arrives during the sleep or just before it,
						// makes sleep throw. The catch then returns and ends the thread, which
						// lets the join in onDestroy complete.
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
			}
		});
		
		//ads
		if (SplashActivity.mAdsList.size() > 1) {
			// The second entry of the ads list is the banner id for this screen. With fewer than
			// two entries, no banner is added.
			String adsID = SplashActivity.mAdsList.get(1);
			adView = new AdView(this,
					AdSize.BANNER, adsID);
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}
	}

	/**
	 * Acts only while the player is playing; an idle or only prepared player is left as is.
	 * Because the method is synchronized, it waits for any prepare in progress inside play.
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
	 * Prev is hidden at the first index and Next at the last: with 3 entries and index 2, Prev
	 * shows and Next is gone. A null or empty list hides navigation, Set and Delete, and nothing
	 * plays. The background advances on every call.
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
	 * Created in onCreate on the UI thread, so it runs on the main looper. Messages from the
	 * polling thread therefore touch views only there: 1 carries the elapsed text in obj, and 2
	 * resets to 0:00 and shows mstrCurTotalTime.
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
	};

	/**
	 * Loads the current file synchronously, reads its length, then resets. As a side effect it
	 * stops any playback. It returns an empty string on an IOException or an illegal state. mlist
	 * must be non-null and the index valid; the delete path checks for an empty list before
	 * calling it.
	 */
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			// getDuration is in milliseconds, so 185000 becomes 185 seconds before formatting.
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration / 1000);
			
		} catch (IllegalStateException e) {
			// The reset returns the player to idle after an illegal state, as on an IOException.
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}

	/**
	 * Preparing runs off the UI thread. The button swap happens at once and is undone if prepare
	 * later fails.
	 */
	private void play() {
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					// setDataSource works only from the idle state. Any exception in this block,
					// including one thrown because the player was not idle, reaches the catch
					// below, which resets the player and restores the Play button.
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex)
								.get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();

						int iduration = previewPlayer.getDuration();
						// A negative duration, which means the length is unknown, is clamped to 0
						// so the bar's max is never negative.
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration/ 1000);
						// Only a thread still in state NEW is started, so later plays reuse the
						// one polling thread.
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
					// Posted through the handler so the button changes run on the UI thread, not
					// this worker thread.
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
		// An empty path shows the failure toast at once, without asking for confirmation.
		if (((String) mlist.get(miCurIndex).get("_dir")).length() <= 0) {
			Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail,
					Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(RingPreviewerActivity.this)
					.setTitle(R.string.title_notice)
					.setMessage(R.string.msg_del)
					.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
										try
										{
											String strDir = (String) mlist.get(miCurIndex)
													.get("_dir");
											Log.i(TAG, "confirmDelete: " + strDir);
											if (strDir.length() > 0) {
												File file = new File(strDir);
												try {
													if (file.isFile()
															&& file.exists()) {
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
																R.string.msg_del_fail,
																1000).show();
													}

												} catch (Exception ex) {
													ex.printStackTrace();
													Toast.makeText(
															RingPreviewerActivity.this,
															R.string.msg_del_fail,
															1000).show();
												}
												// The entry is removed from the list unless the
												// file delete failed, and then the index is clamped
												// back into range. If this empties the list, the
												// index becomes -1 and updateView shows no title.
												mlist.remove(miCurIndex);
												
												if(miCurIndex < 0)
													miCurIndex = 0;
												// Removing the last of 3 entries at index 2 leaves
												// size 2, so the index drops to 1.
												if(miCurIndex >= mlist.size())
													miCurIndex = mlist.size() - 1;
												// The duration is queried only when entries remain,
												// because getCurPlayerDuration indexes the list.
												mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
												mMyHandler.sendEmptyMessage(2);
												updateView();
											}
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setCancelable(true).show();
		}
	}


	/**
	 * Restores the Play and Stop buttons unconditionally, even when stopPlay does nothing because
	 * the player was not playing.
	 */
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}


	/**
	 * The Set button calls this directly, so a new dialog is built on each press. Only id 1 is
	 * handled; any other id returns null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
	
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RingPreviewerActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			// The choice is reset to the first item each time, matching the item shown as checked.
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
						public void onClick(DialogInterface dialog, int which) {

							// The cases follow the order of the items in R.array.ring_types_a,
							// since which is the chosen item's index.
							switch (miSetType) {
							case 0:// Ringtone
							{
								String strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file = new File(strFile);
								// Short-circuit evaluation means addAndSetRingtone runs only when
								// the source is an existing regular file.
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_RINGTONE)) {
									// The success toast is shown only when
									// addAndSetRingtone actually set the uri.
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ringtone_success,
											1000).show();
									Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
								}else{
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_ring_failed,
											1000).show();
								}
							}
								break;
							case 1:// NOTIFICATION
							{
								String strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_NOTIFICATION)) {
									Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_notification_success,
											1000).show();
									Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
								}else{
									Toast.makeText(
											RingPreviewerActivity.this,
											R.string.tip_set_notification_failed,
											1000).show();
								}
							}
								break;
							case 2:// alarm
							{
								String strFile = (String) mlist.get(miCurIndex)
										.get("_dir");
								File file = new File(strFile);
								if (file.isFile() && file.exists() && addAndSetRingtone(file,
											RingtoneManager.TYPE_ALARM)) {
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_alarm_success,
											1000).show();
									Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
								}else{
									Toast.makeText(RingPreviewerActivity.this,
											R.string.tip_set_alarm_failed,
											1000).show();
								}
							}
								break;
							case 3:// Assign to a contact
							{
								// The contact case registers the sound as a ringtone without
								// making it the default and opens the contact chooser.
								assingToContact();
							}
								break;

							default:
								break;
							}
						}
					});

			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							/* User clicked cancel or back */
						}
					});
			dialog = builder.create();
			break;
		
		}
		return dialog;
	}

	/**
	 * Returns true only when the MediaStore insert produced a uri. In that case the uri also
	 * becomes the system default for the given type.
	 */
	private boolean addAndSetRingtone(File file, int iType) {
		Uri ringtoneUri = addRingtone(file, iType);
		boolean bRes = false;
		if (ringtoneUri != null) {
			android.media.RingtoneManager.setActualDefaultRingtoneUri(this,
					iType, ringtoneUri);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Copies the file, registers the copy with MediaStore and returns the new row's uri. It
	 * returns null if the copy's length differs from the source's (for example 0 against 512000
	 * after a failed copy) or if any step throws.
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

			contentValues.put("_data", destFile.getAbsolutePath());
			contentValues.put("title", destFile.getName());
			contentValues.put("_size", destFile.length());
			contentValues.put("mime_type", "audio/mp3");

			// Exactly one of the ringtone, notification and alarm flags is set true, chosen by the
			// type. Any other type leaves all four flags out.
			if (iType == RingtoneManager.TYPE_ALARM) {
				contentValues.put("is_alarm", true);
				contentValues.put("is_notification", false);
				contentValues.put("is_ringtone", false);
				contentValues.put("is_music", false);
			} else if (iType == RingtoneManager.TYPE_NOTIFICATION) {
				contentValues.put("is_alarm", false);
				contentValues.put("is_notification", true);
				contentValues.put("is_ringtone", false);
				contentValues.put("is_music", false);
			} else if (iType == RingtoneManager.TYPE_RINGTONE) {
				contentValues.put("is_alarm", false);
				contentValues.put("is_notification", false);
				contentValues.put("is_ringtone", true);
				contentValues.put("is_music", false);
			}
			
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile
					.getAbsolutePath());
			String absolutePath = destFile.getAbsolutePath();
			// Any existing row for the same path is removed first, so setting the same sound again
			// does not add a duplicate row, and the insert returns a fresh uri.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { absolutePath });
			uri = getContentResolver().insert(contentUri, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
	
	/**
	 * The destination is the versioned ring path plus a type folder plus the source name: song.mp3
	 * as an alarm goes to version/<ver>/alarm/song.mp3. Other types get no subfolder. Copy errors
	 * are only logged and the path is returned anyway, so callers must check the copy, as
	 * addRingtone does by comparing lengths.
	 */
	public static String copyMP3(Context context, File sourceFile, int type) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDest = DefUtils.strRingPath + "version" + File.separator
				+ strVersion + File.separator;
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

		strDest += sourceFile.getName();

		try {
			File file = new File(strDest);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			FileUtil.copyFile(sourceFile.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDest;
	}

	/**
	 * The back key stops and resets the player before the default handling finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file as a ringtone and passes the resulting uri as the intent data to
	 * ChooseContactActivity. If no uri is produced, it shows an error toast instead.
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String) mlist.get(miCurIndex).get("_dir");
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f,RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent intent = new Intent(this,
						ChooseContactActivity.class);
				intent.setData(ringtoneUri);
				startActivity(intent);
			}else{
				Toast.makeText(RingPreviewerActivity.this,"error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(RingPreviewerActivity.this,"error", 1000).show();
		}

	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		// Stops playback and saves the wallpaper index, so the next onCreate continues the
		// rotation from here.
		stopPlayControl();
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Holding the lock keeps a pending play block from preparing while the player is released.
		// The interrupt ends the polling thread's sleep, and join waits for it to exit so it
		// cannot read a released player. For a thread that was never started, both calls return at
		// once.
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
	 * Collects the absolute paths of .jpg and .jpeg files, matched without regard to case. A
	 * missing folder or a failed listing gives an empty list. The order is whatever listFiles
	 * returns.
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
						return true;
					else
						return false;
				}
			});
			
			if (fSubs != null)
			for(File f : fSubs)
			{
				lstWalls.add(f.getAbsolutePath());
			}
		}
		return lstWalls;
	}
	
	/**
	 * The stored position is advanced and wrapped: with 3 wallpapers, a stored 2 becomes 3 % 3 =
	 * 0. With no wallpapers, iWallPos is unchanged and the background is cleared.
	 */
	private void changeBackground(int pos)
	{
		pos++;
		// The previous bitmap is recycled before the next one is loaded, so only one wallpaper
		// bitmap is held at a time.
		if(bmpBK != null && !bmpBK.isRecycled())
		{
			bmpBK.recycle();
			bmpBK = null;
		}

		if(wallList.size() > 0)
		{
			iWallPos = pos%wallList.size();
			String strBackFile = wallList.get(iWallPos);
			
			int iWidth = bkLayout.getWidth();
			// Before the first layout the layout's width is 0, so the display width is used to
			// scale the image instead.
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
			bkLayout.setBackgroundDrawable(null);
		}

	}

}
