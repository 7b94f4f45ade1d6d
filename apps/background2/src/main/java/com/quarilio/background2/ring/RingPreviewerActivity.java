/*
 * Previews a list of audio files passed in by intent, steps through them, plays or stops each one,
 * deletes files, and sets the current file as ringtone, notification, alarm or contact ringtone.
 * One MediaPlayer is shared by the UI thread, a worker thread per play and a progress thread, and
 * the methods that change its data source lock on the activity so preparing, stopping and probing
 * do not interleave. Each change of file first calls getCurPlayerDuration, which prepares the file
 * briefly to read its length, then updateView, which moves to the next background image and starts
 * play(). Setting a tone copies the file into a per-type folder, registers the copy in MediaStore
 * and makes it the default for that type. The progress thread starts on the first fresh play and
 * is interrupted and joined in onDestroy before the player is released.
 */
package com.quarilio.background2.ring;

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
import com.quarilio.background2.R;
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
	 * Index into mlist of the file on screen; prev and next change it by one, and updateView hides
	 * whichever button would step past either end.
	 */
	private int miCurIndex;
	 
	private TextView mTvName, mTvTime, mTvEnd;
	private ProgressBar mProgressBar;
	/**
	 * Choice picked in the set dialog; it is reset to 0 each time the dialog is built, so the
	 * first item is preselected.
	 */
	private int miSetType;
	private ImageButton mBtnPlay, mBtnStop, mBtnDelete, mBtnNext, mBtnPrev, mBtnSet;
	/**
	 * Each map is read for "_dir", the file path, and "_title", the name shown.
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	private String mstrCurTotalTime;
	/**
	 * Formatted length of the current file, shown by handler message 2; it is empty when the
	 * length could not be read.
	 */
	private MediaPlayer previewPlayer;
	
	/**
	 * Index into wallList of the current background; it is loaded from AppPreference in onCreate
	 * and saved in onPause, so the next visit continues from the image after it.
	 */
	private int iWallPos;
	private ArrayList<String> wallList;
	
	/**
	 * When true, play() resumes with start() instead of loading the file again; prev, next, stop
	 * and back all clear it.
	 */
	private boolean mbPause = false;
	private Animation animation;
	private LinearLayout bkLayout;
	    
	private Bitmap bmpBK;

	// admob
	AdView adView;
 
	
	/**
	 * Created on the UI thread in onCreate, so messages sent from worker threads update the views
	 * on that thread.
	 */
	private MyHandler mMyHandler;
	private Thread mProgressThread = null;
	
	/**
	 * Must run after previewPlayer, mMyHandler and mlist are set, because it attaches listeners to
	 * the player and reads the current file's length.
	 */
	private void initView()
	{
		bkLayout = (LinearLayout) findViewById(R.id.bk_layout);
		mBtnPrev =  (ImageButton) findViewById(R.id.btn_previewprev);
		mBtnNext =  (ImageButton) findViewById(R.id.btn_previewnext);
		mTvName = (TextView) findViewById(R.id.tv_song_name);
		mProgressBar = (ProgressBar) findViewById(R.id.pbview);
		mBtnPlay = (ImageButton) findViewById(R.id.btnplay);
		mBtnStop = (ImageButton) findViewById(R.id.btnstop);
		mBtnDelete = (ImageButton) findViewById(R.id.btnpause);
		mBtnSet = (ImageButton) findViewById(R.id.btnset);
		
		
		/* 设置listener */
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No bounds check here; the index stays valid because updateView hides this button
				// at index 0.
				miCurIndex--;
				if(mbPause)
				{
					mbPause = false;
				}
				// 获取新的时间
				mstrCurTotalTime = getCurPlayerDuration();
				// Sent after the new length is stored so the handler shows 0:00 and the new total
				// together.
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				miCurIndex++;
				if(mbPause)
				{
					mbPause = false;
				}
				// 获取新的时间
				mstrCurTotalTime = getCurPlayerDuration();
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
		});
		
		// set ring button click listener
		mBtnSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlay();
				onCreateDialog(1).show();
			}
		});
		
		//delete button click listener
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
		
		// On completion the bar is filled and the player reset, because the next play calls
		// setDataSource, which needs an idle player.
		previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer pMP) {
				try{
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
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				try {
					// Buffering percent is scaled to the millisecond bar as its secondary progress,
					// and ignored while paused.
					if(!mbPause)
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
		
		// 当前进度
		mProgressThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					int iSeconds = previewPlayer.getCurrentPosition();
					
					mProgressBar.setProgress(iSeconds);
					// 更新时间显示
					Message message = new Message();
					message.what = 1;	// state id
					// iSeconds holds milliseconds, so 65000 becomes 65 seconds before formatting.
					if(mstrCurTotalTime.length() > 0)
					{
						message.obj = OtherUtil.FormatDuration(iSeconds/1000);
					}
					else
					{
						message.obj = OtherUtil.FormatDuration(iSeconds/1000);
					}
					// 发送显示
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
		
		
		// Admob
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
	}
	
	/**
	 * Acts only while playing; an idle player is left alone. Reset returns the player to the idle
	 * state so setDataSource can be called again.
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
	 * Advances the background, shows or hides prev and next from the index, shows the title and
	 * starts playback; with a null or empty list it hides the list controls instead.
	 */
	private void updateView()
	{
		// Passes the current position; changeBackground adds one, so every change of file moves to
		// the next image.
		changeBackground(iWallPos); //change bk
		
		if(mlist != null && mlist.size() > 0) {
			if(miCurIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
			} else {
				mBtnPrev.setVisibility(View.VISIBLE);
			}
			
			if(miCurIndex < mlist.size() -1) {
				mBtnNext.setVisibility(View.VISIBLE);
			} else {
				mBtnNext.setVisibility(View.GONE);
			}
			
			String strTitle = (String) mlist.get(miCurIndex).get("_title");
			mTvName.setText(strTitle);
			play();
		} else {
			//no list, hide the prev, next, delete & set buttons.
			mBtnPrev.setVisibility(View.GONE);
			mBtnNext.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mBtnSet.setVisibility(View.GONE);
		}
		
		bkLayout.startAnimation(animation);
	}
	
	
	/**
	 * Prepares the file synchronously only to read its length, then resets. Because it calls
	 * stopPlay first, switching files this way also stops the old file. It returns an empty string
	 * on failure.
	 */
	private synchronized String getCurPlayerDuration()
	{
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		try {
			stopPlay();
			previewPlayer.setDataSource(strRing);
			previewPlayer.prepare();
			int iDuration = previewPlayer.getDuration();
			previewPlayer.reset();
			return OtherUtil.FormatDuration(iDuration/1000);
		} catch (IllegalStateException e) {
			// A player left in a bad state is reset so the next setDataSource call is allowed; the
			// same is done on IOException.
			previewPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			previewPlayer.reset();
		}
		return "";
	}
	
	/**
	 * The buttons flip at once on the UI thread, while preparing runs on a new thread so the UI
	 * does not wait. The thread locks on the activity, like stopPlay and getCurPlayerDuration, so
	 * those never run against a half-prepared player.
	 */
	private void play() {
		mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					if (!mbPause) {
						//play from start
						String strLocalFile = (String)mlist.get(miCurIndex).get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();
						previewPlayer.start();
						
						// getDuration can return -1 when the length is unknown; it is clamped to 0
						// so the bar gets a non-negative maximum.
						int iduration = previewPlayer.getDuration();
						if(iduration < 0) {
							iduration = 0;
						}
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration/1000);
						
						// Thread.start() throws IllegalThreadStateException on a second call, so
						// only the first fresh play starts it.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							mProgressThread.start();
					} else {
						previewPlayer.start();
						mbPause = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					try {
						previewPlayer.reset();
					} catch (IllegalStateException e2) {
					}
					// The failure path restores the play button through the handler, because views
					// are updated on the UI thread.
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
	 * The order matters: index and list come from the intent, then the image list and saved
	 * position, then player and handler, all before initView and updateView read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_preview);
		
		//init the bk-models
        animation = AnimationUtils.loadAnimation(this, R.anim.pump_bottom);
		
		//get the ringfile
		Intent intent = getIntent();
		miCurIndex = intent.getIntExtra("cur_index", 0);
		mlist = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("cur_list");
		
		// get the wall list
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// The images come from the current app version's folder, for example strWallPath +
		// "version/" + version + "/".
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
	 * An empty path fails at once with a toast; otherwise the file is deleted only after the user
	 * confirms.
	 */
	private void confirmDelete()
	{
		String strRing = (String) mlist.get(miCurIndex).get("_dir");
		if(strRing.length() <= 0)
		{
			Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(RingPreviewerActivity.this)
			.setTitle(R.string.title_notice)
			.setMessage(R.string.msg_del);
			
	        
	        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The path is read again when Yes is pressed, from the index current at
						// that moment.
						String strDir = (String) mlist.get(miCurIndex).get("_dir");
						Log.i(TAG, "confirmDelete: " + strDir);
						if(strDir.length() > 0) {
							// 删除文件
							File file = new File(strDir);
							try {
								if(file.isFile() && file.exists()) {
									if (!file.delete()) {
										Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
										return;
									}
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_success, 1000).show();
								} else {
									Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								}
							}catch(Exception e) {
								e.printStackTrace();
								Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
							}
							
							// The entry is removed unless deleting the file failed. Afterwards
							// the index is clamped into range: with 3 items and index 2, removal
							// leaves 2 items and the index becomes 1. An empty list gives -1, and
							// updateView() then hides the delete and set buttons.
							mlist.remove(miCurIndex);
							
							if(miCurIndex < 0) {
								miCurIndex = 0;
							}
							if(miCurIndex >= mlist.size()) {
								miCurIndex = mlist.size() - 1;
							}
							
							// The length is read only while entries remain, since
							// getCurPlayerDuration indexes the list.
							mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
							mMyHandler.sendEmptyMessage(2);
							updateView();
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
	        
	        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	        	
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        	}
	        });
	        
	        builder.setCancelable(true);
	        
	        builder.show();
		}
	}
	
	private void stopPlayControl() {
		mBtnPlay.setVisibility(View.VISIBLE);
		mBtnStop.setVisibility(View.INVISIBLE);
		mbPause = false;
		stopPlay();
	}
	
	/**
	 * Only id 1 builds a dialog; it is called directly by the set button, so each click builds a
	 * new dialog.
	 */
	@Override
	protected AlertDialog onCreateDialog(int iParam) {
		AlertDialog dialog = null;
		switch (iParam)
		{	    	
	    	case 1: //ringtone picker
	            AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ring_picker_title);
				
	            
	            	this.miSetType = 0;
		    	
	            	builder.setSingleChoiceItems(R.array.ring_types_a, this.miSetType, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						miSetType = which;
					}
				}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choices 0, 1 and 2 map to ringtone, notification and alarm; 3 opens the
						// contact chooser. The success toast shows only when
						// addAndSetRingtone returned true.
						switch (miSetType) {
		    			case 0:
		    				String strFile = (String)mlist.get(miCurIndex).get("_dir");
		    				File file = new File(strFile);
		    				if(file.isFile() && file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)) {
		    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success, 1000).show();
		    					Log.i(TAG, "ringtone file.getAbsolutePath() = " + file.getAbsolutePath());
		    				} else {
		    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed, 1000).show();
		    				}
		    				break;
		    			case 1:
		    				String strFile1 = (String)mlist.get(miCurIndex).get("_dir");
		    				
		    				File file1 = new File(strFile1);
		    				if(file1.isFile() && file1.exists() && addAndSetRingtone(file1, RingtoneManager.TYPE_NOTIFICATION)) {
		    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success, 1000).show();
		    					Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file1.getAbsolutePath());
		    				} else {
		    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed, 1000).show();
		    				}
		    				break;
		    			case 2:
		    				String strFile2 = (String)mlist.get(miCurIndex).get("_dir");
		    				File file2 = new File(strFile2);
		    				if(file2.isFile() && file2.exists() && addAndSetRingtone(file2, RingtoneManager.TYPE_ALARM)) {
		    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success, 1000).show();
		    					Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = " + file2.getAbsolutePath());
		    				} else {
		    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed, 1000).show();	
		    				}
		    				break;
		    			case 3: //assign to contact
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
	    		dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Returns true only when the copy was registered in MediaStore and its URI was made the
	 * default for the given type.
	 */
	private boolean addAndSetRingtone(File file, int type) {
		boolean bRes = false;
		Uri ringtoneUri = addRingtone(file, type);
		if(ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
			bRes = true;
		}

		return bRes;
	}
	
	/**
	 * Returns the MediaStore URI of a registered copy of the file, or null when the copy is
	 * incomplete or any step throws.
	 */
	private Uri addRingtone(File file, int type) {
	    Uri uri = null;
	    
	    try {
	    	/* copy the ringtone to its own folder */
			String strDest = copyMP3(getApplicationContext(), file, type);
			File destFile = new File(strDest);
			// The copy counts as complete only if its length matches the source; File.length gives
			// 0 for a missing file, so a failed copy of a non-empty file returns null here.
			if (destFile.length() != file.length())
				return null;
		    
		    ContentValues contentValues = new ContentValues();	
		    contentValues.clear();
		    contentValues.put(MediaStore.MediaColumns.DATA, destFile.getAbsolutePath());
		    contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
		    contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
		    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		    if(type == RingtoneManager.TYPE_ALARM) {
		    	contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
		    	contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		    	contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);	
		    	contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		    }else if(type == RingtoneManager.TYPE_NOTIFICATION) {
		    	contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
		    	contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		    	contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);	
		    	contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		    }else if(type == RingtoneManager.TYPE_RINGTONE) {
		    	contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
		    	contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		    	contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);	
		    	contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		    }
					    
		    // Any existing row with the same path is deleted first, so setting the same file again
		    // replaces its entry instead of adding a second one.
		    Uri mStorageUri = MediaStore.Audio.Media.getContentUriForPath(destFile.getAbsolutePath());
		    String id = destFile.getAbsolutePath();
		    this.getContentResolver().delete(mStorageUri, MediaStore.MediaColumns.DATA + "=?", new String[] { id });
		    
		    uri = this.getContentResolver().insert(mStorageUri, contentValues);
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return uri;
	}
	    
 
	/**
	 * Builds strRingPath + "version/" + version + "/" + type folder + "/" + file name; for
	 * TYPE_ALARM and song.mp3 that ends in "alarm/song.mp3", and any other type puts the file
	 * straight in the version folder. Copy errors are only printed and the path is returned
	 * anyway, so callers check the result.
	 */
	public static String copyMP3(Context c, File f, int type) {
		String strVersion = DefUtils.getAppVersion(c);
		String strDest = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		switch(type){
		case RingtoneManager.TYPE_RINGTONE:
			strDest += "ringtone" + "/";
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			strDest += "notification" + "/";
			break;
		case RingtoneManager.TYPE_ALARM:
			strDest += "alarm" + "/";
			break;
		default:
			break;
		}
		
		strDest += f.getName();
		
		try {
			File file = new File(strDest);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			FileUtil.copyFile(f.getAbsolutePath(), strDest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strDest;
	}
	
	/**
	 * Back stops and resets the player before the default handling closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{//按返回键－停止播放
			mbPause = false;
			previewPlayer.stop(); 
			previewPlayer.reset();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Registers the copy as a ringtone without making it the default, then hands its MediaStore
	 * URI to ChooseContactActivity as the intent data.
	 */
	public void assingToContact() {
		stopPlay();
		String strFile = (String)mlist.get(miCurIndex).get("_dir");
		
		File f = new File(strFile);
		Uri ringtoneUri = addRingtone(f, RingtoneManager.TYPE_RINGTONE); 
		
		try {
			if(ringtoneUri != null) {
				Intent intent = new Intent(this, ChooseContactActivity.class);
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
	 * Stops playback and clears pause state when the activity leaves the screen, and stores the
	 * image position for the next visit.
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "-------------- onPause called !");
		stopPlayControl();
		
		//save the last-got position to next show.
		AppPreference.putWallPos(iWallPos);
		
		super.onPause();
	}

	/**
	 * The lock waits for any play thread still preparing. Interrupt wakes the progress thread from
	 * its sleep and join waits for it to exit, so it no longer polls the player once it is
	 * released.
	 */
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
	 * Message 1 carries the elapsed time text in obj; message 2 resets the elapsed time to 0:00
	 * and shows the stored total.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// 接收消息并且进行显示
			switch (msg.what) {
			case 1:
				if(mTvTime != null)
					mTvTime.setText((String) msg.obj);
				break;
			case 2: // 将时间复位
				if(mTvTime != null) {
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
 	 * Lists .jpg and .jpeg files in the folder, matched case-insensitively and without subfolders;
 	 * a missing folder gives an empty list.
 	 */
 	public ArrayList<String> getWalls(String strDir){
    	ArrayList<String> lstWalls = new ArrayList<String>();
    	
       	//get the jpg files of specified path, but without sub-folders
    	File fDir = new File(strDir);
    	if(fDir.exists()){
        	File[] fSubs = fDir.listFiles(new FilenameFilter(){

    			@Override
    			public boolean accept(File dir, String filename) {
    				String strLowerName = filename.toLowerCase();
    				
    				return strLowerName.endsWith(".jpg") || strLowerName.endsWith(".jpeg");
    			}});
    		
    		// listFiles returns null if the folder cannot be read; the loop is then skipped.
    		if (fSubs != null)
    		for(File f:fSubs){
    			lstWalls.add(f.getAbsolutePath());
    		}
    	}
    	
    	return lstWalls;
    }
    
	/**
	 * The old bitmap is recycled before loading the next. The next index wraps: with 4 images and
	 * pos 3, pos becomes 4 and 4 % 4 selects image 0.
	 */
	private void changeBackground(int pos){
		pos += 1; //move to the next wall
		
		//recycle the bmp
		if(bmpBK != null && !bmpBK.isRecycled()){
			bmpBK.recycle();
			bmpBK = null;
		}
		
		//check
		if(wallList.size() > 0){
			//get new bk-pic pos
			iWallPos = pos % wallList.size();
			
			String strBackFile = wallList.get(iWallPos);
			
			//scale to proper size first
			int iWidth = bkLayout.getWidth(); //the layout width
			// The layout width is 0 before the first layout pass, as during onCreate, so the
			// screen width is used instead.
			if(iWidth == 0){
			    Display display = getWindowManager().getDefaultDisplay();
		        DisplayMetrics dm = new DisplayMetrics();
		        display.getMetrics(dm);
		        
		        iWidth = dm.widthPixels;
			}
			bmpBK = OtherUtil.getBitmapFromLargeWidth(strBackFile, iWidth);
		}
		
		// With no images, or if loading fails, the background is cleared.
		if(bmpBK != null){
			BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
			bkLayout.setBackgroundDrawable(bmpDrawable);
		}
		else {
			bkLayout.setBackgroundDrawable(null);
		} 
    }    
}
