/*
 * Previews a list of audio files passed in by intent, one at a time, through a single MediaPlayer,
 * and rotates a background image each time the file changes. The user can also delete the file, or
 * copy it into a per-type folder and register it with MediaStore as the default ringtone,
 * notification or alarm sound, or hand it to a contact picker. Most actions read the entry at
 * miCurIndex in mlist and change previewPlayer. Player work locks on the activity, both on the
 * main thread and in background threads. A progress thread and the player callbacks send messages
 * to MyHandler, which updates the time labels on the main thread.
 */
package com.quarilio.background1.ring;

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
import com.quarilio.background1.R;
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
	private ImageButton mBtnPrev;//上一首
	private ImageButton mBtnNext;//下一首
	private ProgressBar mProgressBar;
	private TextView mTvName;
	private LinearLayout bkLayout;
	private ImageButton mBtnSet;//设置
	private ImageButton mBtnPlay;//播放
	private ImageButton mBtnStop;//停止
	private ImageButton mBtnDelete;//删除铃声
	private TextView mTvTime;
	private TextView mTvEnd;
	
	/**
	 * Absolute paths of the background images, and the index of the one shown now; the index is
	 * loaded from and saved to AppPreference.
	 */
	private ArrayList<String> wallList;
    private int iWallPos;
    /**
     * Decoded background image, recycled before it is replaced so that only one is held at a time.
     */
    private Bitmap bmpBK;
	
	private Animation animation;
	/**
	 * Entries from the intent; each map holds at least "_title" (shown name) and "_dir" (file
	 * path).
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	private int miCurIndex;
	/**
	 * When true, play() resumes the prepared player instead of loading the file again.
	 */
	private boolean mbPause = false;
	/**
	 * Created once in initView and started only on the first successful play, so it runs at most
	 * once per activity.
	 */
	private Thread mProgressThread = null;
	private MediaPlayer previewPlayer;//播放器
	private MyHandler mMyHandler;
	/**
	 * Formatted total length of the current file, or "" when it could not be read; MyHandler shows
	 * it on message 2.
	 */
	private String mstrCurTotalTime;
	
	/**
	 * Must run after previewPlayer and mMyHandler exist, because it sets listeners on the player
	 * and reads the current file's length. That read needs an entry at miCurIndex.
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
		
		//添加用于处理播放界面上用于处理上一首事件监听器
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The arrow is hidden at index 0 by updateView, so this step never goes below 0
				// through the UI.
				miCurIndex--;
				if (mbPause) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				// Message 2 resets the elapsed label to "0:00" and shows the new total; updateView
				// then changes the background and starts playing the new entry.
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		//添加用于处理播放界面上用于处理下一首事件监听器
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// updateView hides this arrow on the last entry, which keeps the index within
				// mlist.
				miCurIndex++;//游标自加
				if (mbPause) {
					mbPause = false;
				}
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		
		mBtnSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//弹出铃声设置对话框
				stopPlay();
				// Calls onCreateDialog directly, so a new dialog is built on each click and the
				// type choice starts again at 0.
				RingPreviewerActivity.this.onCreateDialog(1).show();
			}
		});
		
		//铃声删除
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlay();//停止播放
				confirmDelete();//删除确认
			}
		});
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play();//调用播放
			}
		});
		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlayControl();//停止播放
			}
		});
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				try {
					// Fills the bar at the end, whatever the file length was. Resetting the player
					// means the next play() loads the file from the start.
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
					previewPlayer.reset();
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				} catch (Exception e) {}
			}
		});
		// 进度条
		previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try {
					if (!mbPause) {
						// Scales the buffered percent to the bar's range; the long cast keeps the
						// product from overflowing. Example: 40 percent with max 30000 gives 40 *
						// 30000 / 100 = 12000.
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));//设置进度条
					}
				} catch (Exception e) {}
			}
		});
		mTvTime = (TextView) findViewById(R.id.tvtime);
		mTvTime.setText("0:00");
		mTvEnd = (TextView) findViewById(R.id.tvend);
		mstrCurTotalTime = getCurPlayerDuration();
		mTvEnd.setText(mstrCurTotalTime);
		// 进度条线程
		mProgressThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					// Position in milliseconds. The bar's max is the duration in the same unit, so
					// it can be set directly; 65000 ms goes to FormatDuration as 65 seconds.
					int iSeconds = previewPlayer.getCurrentPosition();
					mProgressBar.setProgress(iSeconds);
					Message m = new Message();
					m.what = 1;
					if (mstrCurTotalTime.length() > 0) {
						m.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					} else {
						m.obj = OtherUtil.FormatDuration(iSeconds / 1000);
					}
					mMyHandler.sendMessage(m);
					try {
						// Sleeping once per second sets the label's refresh rate. An interrupt
						// from onDestroy lands here and ends the loop.
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		
		//广告
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        LinearLayout adlayout = (LinearLayout)findViewById(R.id.adlayout);
        adlayout.addView(adView);
        //Initiate a generic request to load it with an ad
        AdRequest ar = new AdRequest();
        adView.loadAd(ar);
	}
	
	//判断是否正在播放，如果播放的话则停止播放
	private synchronized void stopPlay() {
		if(previewPlayer.isPlaying()){
			//停止播放
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);
		}
	}
	
	//切换铃声文件后更新界面
	private void updateView() {
		//切换背景
		changeBackground(iWallPos);
		
		if ((mlist != null) && (mlist.size() > 0)) {
			// Arrows are hidden at the two ends of the list. With one entry both are hidden.
			if (miCurIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
			} else {
				mBtnPrev.setVisibility(View.VISIBLE);
			}
			if (miCurIndex < (mlist.size() - 1)) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
			}
			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);//界面显示歌曲标题
			play();//播放本地文件
		} else {
			// With no entries, only play and stop stay visible, since nothing can be moved,
			// deleted or set.
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		bkLayout.startAnimation(animation);
	}
	
	//获取所切换到的铃声的播放时长
	private synchronized String getCurPlayerDuration() {
		String strRing = (String) mlist.get(miCurIndex).get("_dir");//获取切换到的铃声所在路径
		String strCurTotalTime = "";
		try {
			stopPlay();//停止播放
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();//获取播放时长
			previewPlayer.reset();//重置为初始状态
			strCurTotalTime = OtherUtil.FormatDuration(iDuration / 1000);
		} catch (IllegalStateException e) {
			previewPlayer.reset();
			return strCurTotalTime;
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
			return strCurTotalTime;
		}
		return strCurTotalTime;
	}
	
	//播放本地文件
	private void play() {
		// Buttons switch at once on the main thread; preparing the file runs in a worker thread so
		// it does not block the UI.
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				// Holding the activity lock means a prepare here cannot overlap with stopPlay,
				// getCurPlayerDuration or the release in onDestroy.
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {
						String strLocalFile = (String) mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();//准备播放
						previewPlayer.start();
						int iduration = previewPlayer.getDuration();
						// Negative durations are clamped so the bar's max and the label stay at
						// zero instead.
						if (iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						
						// The NEW state check starts the progress thread only once; later plays
						// reuse the running loop.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW) {
							mProgressThread.start();//启动进度条线程
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// Puts the player back to idle so the next attempt can set a data source.
						// An IllegalStateException from the reset itself is ignored.
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// Posted through the handler, which was created on the main thread, because
					// views are changed here from the worker thread.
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
	
    AdView adView;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		
		animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		
		Intent itRing = getIntent();//获取由列表传递过来的铃声文件
		miCurIndex = itRing.getIntExtra("cur_index", 0);//获取铃声位置
		mlist = (ArrayList<HashMap<String, Object>>) itRing.getSerializableExtra("cur_list");
		
		//获得背景图
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        // Images are looked up under a folder named after the app version, so each version reads
        // its own set.
        String strWallPath = DefUtils.strWallPath + "version"+File.separator+strVersion+File.separator;
        
        wallList = getWalls(strWallPath);
        iWallPos = AppPreference.getWallPos();
		
		// The player and handler are created before initView, which registers callbacks on the
		// player and sends messages to the handler.
		previewPlayer = new MediaPlayer();
		mMyHandler = new MyHandler();
		mstrCurTotalTime = "";
		initView();
		updateView();//更新界面
		
		bkLayout.startAnimation(animation);
	}
	
	//设置界面确定删除的对话框
	private void confirmDelete() {
		// An empty path shows the failure toast without opening the dialog.
		String strDir = (String) mlist.get(miCurIndex).get("_dir");//获取所要处理的铃声文件的地址
		if (strDir.length() <= 0) {
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();//路径为空，删除失败
		} else {
			AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(R.string.title_notice).setMessage(R.string.msg_del);
			ab.setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The path is read again when the user confirms, so the entry deleted is
						// the one current at that moment.
						String strDir = (String) mlist.get(miCurIndex).get("_dir");//获取所要删除的铃声文件的地址
						Log.i(TAG, "confirmDelete: " + strDir);
						if (strDir.length() > 0) {
							File fFile = new File(strDir);
							try {
								if (fFile.isFile() && fFile.exists()) {
									if (!fFile.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();//删除成功
								} else {
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();//删除失败
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();//删除失败
							}
							// The entry is removed from the list unless deleting the file
							// failed.
							mlist.remove(miCurIndex);
							if (miCurIndex < 0) {
								miCurIndex = 0;
							}
							// After removing the last entry, the index moves back one. If the list
							// is now empty it becomes -1, and updateView then hides both arrows,
							// Delete and Set.
							if (miCurIndex >= mlist.size()) {
								miCurIndex = mlist.size() - 1;
							}
							// Reading the length resets the player, and updateView then plays the
							// new current entry. With an empty list the length is left as "".
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			ab.setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			ab.setCancelable(true).show();
		}
	}
	
	//停止播放铃声
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}
	
	//铃声设置对话框
	private int miSetType;//所选列表项：0铃声，1通知，2闹钟，3联系人
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		switch (id) {
			case 1:
				AlertDialog.Builder dlgbuilder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);
				miSetType = 0;
				dlgbuilder.setSingleChoiceItems(R.array.ring_types_a, miSetType, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						miSetType = which;//获取所要设置的铃声类型
					}
				});
				//点击确定后的操作
				dlgbuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						switch (miSetType) {
							case 0://设置为默认铃声
								{
									String strFile = (String) mlist.get(miCurIndex).get("_dir");
									File file = new File(strFile);
									// The source must be an existing regular file before it is
									// copied and registered. Either check failing, or registration
									// failing, shows the failure toast.
									if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
										Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
										Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
									} else {
										Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
									}
									break;
								}
							case 1://设置为通知铃声
								{
									String strFile = (String) mlist.get(miCurIndex).get("_dir");
									File file = new File(strFile);
									if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)) {
										Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
										Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
									} else {
										Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
									}
									break;
								}
							case 2://设置为闹钟铃声
								{
									String strFile = (String) mlist.get(miCurIndex).get("_dir");
									File file = new File(strFile);
									if (file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)) {
										Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
										Log.i(TAG, miSetType+"  ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
									} else {
										Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();
									}
									break;
								}
							case 3: //设置成联系人铃声
							{
								// Contact assignment registers the copy as a ringtone row and
								// opens the picker; the default ringtone is not changed.
								assingToContact();
								break;
							}
						}
					}
				});
				
				//点击取消的事件
				dlgbuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				dlg = dlgbuilder.create();
				break;
		}
		return dlg;
	}
	
	/**
	 * Returns true only when a MediaStore row was inserted and then set as the default for the
	 * given type.
	 */
	private boolean addAndSetRingtone(File file, int type) {
		boolean bRes = false;
		Uri urlNew = addRingtone(file, type);
		if (urlNew != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, urlNew);
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Returns null when the copy's size differs from the source, or when any step throws. Any
	 * existing row with the same path is deleted before inserting, so repeat installs do not add
	 * duplicate rows.
	 */
	private Uri addRingtone(File file, int type) {
		Uri urlNew = null;
		try {
			// 复制文件
			String strDest = copyMP3(getApplicationContext(), file, type);
			File destfile = new File(strDest);
			// Comparing lengths is the only check that the copy finished; copyMP3 returns the path
			// whether or not copying worked.
			if (destfile.length() != file.length())
				return null;
			ContentValues values = new ContentValues();
			values.clear();
			values.put(MediaStore.MediaColumns.DATA, destfile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, destfile.getName());
			values.put(MediaStore.MediaColumns.SIZE, destfile.length());
			// The MIME type is always set to mp3, whatever the source file's format. Only the flag
			// for the chosen type is true.
			values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
			if (type == RingtoneManager.TYPE_ALARM) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			} else if (type == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			}
			Uri ringuri = MediaStore.Audio.Media.getContentUriForPath(destfile.getAbsolutePath());
			String strPath = destfile.getAbsolutePath();
			getContentResolver().delete(ringuri, MediaStore.MediaColumns.DATA + "=?", new String[] { strPath });
			urlNew = getContentResolver().insert(ringuri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlNew;
	}

	/**
	 * Builds the destination from the ring folder, the app version, a per-type subfolder and the
	 * source name. Example: "a.mp3" as a notification goes to strRingPath +
	 * "version/<ver>/notification/a.mp3". Errors are only printed, and the path is returned either
	 * way.
	 */
	public static String copyMP3(Context context, File sourceFile, int type) {
		String strVersion = DefUtils.getAppVersion(context);
		String strDirPath = DefUtils.strRingPath + "version"+File.separator+strVersion+File.separator;//铃声的本地地址
        switch (type) {
           case RingtoneManager.TYPE_RINGTONE:
        	   strDirPath += "ringtone"+"/";
        	   break;
           case RingtoneManager.TYPE_NOTIFICATION:
        	   strDirPath += "notification"+"/";
        	   break;
           // This case falls through into default, which only breaks, so alarm files land in
           // "alarm/".
           case RingtoneManager.TYPE_ALARM:
        	   strDirPath += "alarm"+"/";
        default:
        	break;
        }
		strDirPath += sourceFile.getName();
		try {
			File fDest = new File(strDirPath);
			if (!fDest.getParentFile().exists()) {
				fDest.getParentFile().mkdirs();
			}
			FileUtil.copyFile(sourceFile.getAbsolutePath(), strDirPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDirPath;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			// Back stops and resets the player before the default handling; the flag is cleared so
			// a later play reloads the file.
			previewPlayer.stop();//停止播放
			previewPlayer.reset();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//为联系人设置铃声
	public void assingToContact() {
		stopPlay();//停止播放
		String strFile = (String) mlist.get(miCurIndex).get("_dir");//获取所选铃声文件地址
		File file = new File(strFile);
		//创建uri
		Uri uri = addRingtone(file, RingtoneManager.TYPE_RINGTONE);
		try {
			if (uri != null) {
				Intent i = new Intent(this, ChooseContactActivity.class);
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
		// Stops playback whenever the screen loses focus, and stores the current image index so
		// the next visit continues the rotation.
		stopPlayControl();
		
		//保存当前背景图的位置
		AppPreference.putWallPos(iWallPos);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Taking the lock waits for any running play worker. Interrupting wakes the progress
		// thread from its sleep so it returns, and join waits for that before the player is
		// released. On a thread that was never started, join returns at once.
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
	
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (mTvTime != null) {
						mTvTime.setText((String) msg.obj);//设置音频文件播放至的时间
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
	
	 //获取背景图文件
    public ArrayList<String> getWalls(String strDir){
    	ArrayList<String> walls = new ArrayList<String>();
    	File fDir = new File(strDir);
    	if (fDir.exists()) {
			File[] files = fDir.listFiles(new FilenameFilter() {
				
				public boolean accept(File dir, String filename) {
					String name = filename.toLowerCase();
					if (name.endsWith(".jpg")||name.endsWith(".jpeg")) {
						return true;
					} else {
						return false;
					}
				}
			});
			
			if (files != null)
			for (File f : files) {
				walls.add(f.getAbsolutePath());
			}
			
		}
    	
    	return walls;
    }
    
    //更改背景图
	private void changeBackground(int pos) {
		int i = pos+1;
		if (bmpBK != null && !bmpBK.isRecycled()) {
			bmpBK.recycle();
			bmpBK = null;
		}
		if (wallList.size()>0) {
        	iWallPos = i%wallList.size();
        	String strBackFile = wallList.get(iWallPos);
        	
        	//actual width of Layout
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
}
