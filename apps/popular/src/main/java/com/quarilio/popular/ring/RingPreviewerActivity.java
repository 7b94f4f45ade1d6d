/*
 * Previews audio files from a list passed in the launching Intent. The user can step through the
 * list, delete the current file, or install it as ringtone, notification sound, alarm or a
 * contact's ringtone. onCreate reads the list and index, loads wallpaper paths and creates one
 * MediaPlayer; initView then wires the views, and updateView shows the current entry and starts
 * playback. Each playback prepares on a short-lived worker thread, while a single polling thread
 * reports the position to MyHandler, which updates the labels on the UI thread. The activity
 * object is the lock that orders play, duration probing, stopping and the release in onDestroy.
 */
package com.quarilio.popular.ring;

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
import com.quarilio.popular.R;
import com.quarilio.utils.AppPreference;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.OtherUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

// 铃声预览类
public class RingPreviewerActivity extends Activity{

	private static final String TAG = "RingPreviewerActivity";
	
	/**
	 * Index picked in the set-as dialog; the OK handler maps 0 to ringtone, 1 to notification, 2
	 * to alarm and 3 to a contact.
	 */
	private int miSetType;
	private ImageButton mBtnSet;
	private ImageButton mBtnDelete;
	private ImageButton mBtnPlay;
	private ImageButton mBtnStop; 
	/**
	 * Single player for the whole activity. Each load goes setDataSource, prepare, then reset back
	 * to idle before the next source is set, and onDestroy releases it.
	 */
	private MediaPlayer previewPlayer;
	private ProgressBar mProgressBar;
	private MyHandler mMyHandler;
	/**
	 * Formatted total length of the current item, shown in mTvEnd when MyHandler gets message 2.
	 * It is empty when the duration could not be read.
	 */
	private String mstrCurTotalTime;
	private TextView mTvTime;
	private TextView mTvEnd;
	/**
	 * When true, play resumes with start() instead of loading the source again; prev, next, stop
	 * and back clear it.
	 */
	private boolean mbPause = false;
	/**
	 * Created once in initView, started on the first successful play and ended by interrupt in
	 * onDestroy.
	 */
	private Thread mProgressThread;
	private ImageButton mBtnPrev;	// 上一首
	private ImageButton mBtnNext;	// 下一首
	private TextView mTvName;		// 歌曲名称
	 /**
	  * Absolute paths of JPEG wallpapers. iWallPos indexes this list and is saved across sessions
	  * in onPause.
	  */
	 private ArrayList<String> wallList;
    private int iWallPos;
    /**
     * Current background bitmap, recycled before the next one is loaded.
     */
    private Bitmap bmpBK;
	/**
	 * Items from the Intent; each map holds the file path under "_dir" and the display title under
	 * "_title".
	 */
	private ArrayList<HashMap<String, Object>> mlist = null;
	/**
	 * Position in mlist. updateView hides prev at 0 and next at the last index, which keeps button
	 * clicks inside the list.
	 */
	private int miCurIndex;
	private LinearLayout bkLayout;
	private Animation animation;
	//admob ad view
	AdView adView;

    /**
     * Must run after previewPlayer and mMyHandler exist, since it registers player listeners,
     * probes the current item's duration and builds the polling thread.
     */
    private void initView(){
    	
    	bkLayout = (LinearLayout)findViewById(R.id.bk_layout);

    	mBtnPrev = (ImageButton)findViewById(R.id.btn_previewprev);
    	mBtnNext=(ImageButton)findViewById(R.id.btn_previewnext);
    	mTvName=(TextView)findViewById(R.id.tv_song_name);
    	mProgressBar = (ProgressBar)findViewById(R.id.pbview);
    	mBtnPlay = (ImageButton)findViewById(R.id.btnplay);
    	mBtnStop = (ImageButton)findViewById(R.id.btnstop);
    	mBtnDelete = (ImageButton)findViewById(R.id.btnpause);
    	mBtnSet = (ImageButton)findViewById(R.id.btnset);
    	
    	mBtnPrev.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Prev is hidden at index 0, so this decrement does not go below 0.
				miCurIndex--;
				if(mbPause)
					mbPause = false;
				// Probing the new item's duration stops current playback first. Message 2 then
				// resets the elapsed label to 0:00 and shows the new total before updateView
				// starts playing.
				mstrCurTotalTime = getCurPlayerDuration();
				
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
    		
    	});
    	
    	mBtnNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Next is hidden at the last index, so this does not pass mlist.size() - 1.
				miCurIndex++;
				if(mbPause)
					mbPause = false;
				mstrCurTotalTime = getCurPlayerDuration();	
				mMyHandler.sendEmptyMessage(2);
				updateView();
			}
    		
    	});
    	
    	mBtnSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stops playback, then builds and shows a fresh set-as dialog; onCreateDialog is
				// called directly, so nothing is cached between clicks.
				stopPlay();
				onCreateDialog(SHOW_DIALOG).show();
			}
    		
    	});
    	mBtnDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				stopPlay();
				confirmDelete();
			}
    		
    	});
    	
    	mBtnPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				play();
			}
    		
    	});
    	
    	mBtnStop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				stopPlayControl();
			}
    		
    	});
    	
    	// Fills the bar (100 of max 100), and reset returns the player to idle so the next play
    	// can set a data source again. The buttons swap back and message 2 sets the elapsed label
    	// to 0:00.
    	previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				try{
					mProgressBar.setMax(100);
					mProgressBar.setProgress(100);
				
					previewPlayer.reset();
					
					mBtnPlay.setVisibility(View.VISIBLE);
					mBtnStop.setVisibility(View.INVISIBLE);
					mMyHandler.sendEmptyMessage(2);
				}
				catch(Exception e){
				}
			}
    		
    	});
    	
    	previewPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				try{
					// Scales the buffering percent to the bar's max in long arithmetic. With a max
					// of 30,000,000 ms, 100 percent gives 3,000,000,000, which would overflow int.
					// 50 percent of 180,000 gives 90,000.
					if(!mbPause)
						mProgressBar.setSecondaryProgress((int) ((long) percent * mProgressBar.getMax() / 100));
				}
				catch(Exception e){
					
				}
				
			}
		});
    	
    	mTvTime = (TextView)findViewById(R.id.tvtime);
    	mTvTime.setText("0:00");
    	
    	mTvEnd = (TextView)findViewById(R.id.tvend);
    	mstrCurTotalTime = getCurPlayerDuration();
    	mTvEnd.setText(mstrCurTotalTime);
 	
    	// Polls the position once per second and sends it to MyHandler as message 1 in formatted
    	// seconds; 65,000 ms becomes FormatDuration(65).
    	mProgressThread = new Thread(new Runnable(){
    	
		@Override
		public void run() {
			while(true){
				
				int iSeconds = previewPlayer.getCurrentPosition();
				mProgressBar.setProgress(iSeconds);
				Message m = new Message();
				m.what = 1;
				if(mstrCurTotalTime.length() > 0){
					m.obj = OtherUtil.FormatDuration(iSeconds / 1000);
				}else{
					m.obj = OtherUtil.FormatDuration(iSeconds / 1000);				 
				}
				mMyHandler.sendMessage(m);
				
				// The sleep is where onDestroy's interrupt ends the loop. An interrupt arriving
				// outside it stays pending, so the next sleep throws at once.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
			}
		}
    		
    	});
		    	
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout mLayout = (LinearLayout)findViewById(R.id.adlayout);
        // Add the adView to it
        mLayout.addView(adView);
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
    }

    /**
     * Synchronized on the activity, so it cannot run while a play worker is preparing. It does
     * nothing unless the player is playing, leaving the buttons as they are.
     */
    private synchronized void stopPlay(){
    	if(previewPlayer.isPlaying()){
			previewPlayer.stop();
			previewPlayer.reset();
			mBtnPlay.setVisibility(View.VISIBLE);
			mBtnStop.setVisibility(View.INVISIBLE);   	
		}
    }

    private void updateView(){
  
    	// Each call advances the wallpaper by one, so every prev, next, delete or start shows the
    	// next image.
    	changeBackground(iWallPos);
    	
    	// With a null or empty list, navigation, delete and set are hidden and nothing plays.
    	if(mlist != null && mlist.size() > 0){
    		
    		if(miCurIndex <= 0){
    			mBtnPrev.setVisibility(View.GONE);
    		}
    		else{
    			mBtnPrev.setVisibility(View.VISIBLE);
    		}
    		
    		if(miCurIndex < mlist.size() - 1){
    			mBtnNext.setVisibility(View.VISIBLE);
    		}
    		else{
    			mBtnNext.setVisibility(View.GONE);
    		}	
    		// The title is set before play, which returns at once and loads the file on its own
    		// thread.
    		String strTitle = (String)mlist.get(miCurIndex).get("_title");
    		mTvName.setText(strTitle);
    		play();
    	}
    	else{
    		mBtnPrev.setVisibility(View.GONE);
    		mBtnNext.setVisibility(View.GONE);
    		mBtnDelete.setVisibility(View.GONE);
    		mBtnSet.setVisibility(View.GONE);
    	}
    	bkLayout.startAnimation(animation);
    	
    }
    /**
     * Reads the current item's length by preparing it synchronously, then resets so play can load
     * it again. It returns "" when setDataSource or prepare fails; 185,000 ms gives
     * FormatDuration(185). It reads mlist at miCurIndex, so confirmDelete checks that the list is
     * nonempty before calling it.
     */
    private synchronized String getCurPlayerDuration(){
    	
    	String strRing = (String)mlist.get(miCurIndex).get("_dir");
    	
    	try{
			 stopPlay();
			 previewPlayer.setDataSource(strRing);
			 previewPlayer.prepare();
			 int iDuration = previewPlayer.getDuration();
			 previewPlayer.reset();
			 return OtherUtil.FormatDuration(iDuration/1000);
		}
		catch(IllegalStateException e){
			previewPlayer.reset();
		}
		catch(IOException ioe){
			ioe.printStackTrace();
			previewPlayer.reset();
		}
    	
		return "";
    }
    /**
     * Swaps the buttons at once and does the blocking prepare on a new thread. The lock on the
     * activity keeps this in order with stopPlay, getCurPlayerDuration and the release in
     * onDestroy.
     */
    private void play(){
 
    	mBtnPlay.setVisibility(View.INVISIBLE);
		mBtnStop.setVisibility(View.VISIBLE);
		new Thread(new Runnable(){
			@Override
			public void run() {
				synchronized (RingPreviewerActivity.this) {
				try {
					if (mbPause) {
						previewPlayer.start();
						mbPause = false;
					} else {

						String strLocalFile = (String) mlist.get(miCurIndex)
								.get("_dir");
						previewPlayer.setDataSource(strLocalFile);
						previewPlayer.prepare();

						previewPlayer.start();

						// getDuration can return -1 when no length is known; clamping to 0 keeps
						// the bar max and label valid.
						int iduration = previewPlayer.getDuration();
						if (iduration < 0)
							iduration = 0;
						// Bar max is the duration in ms, matching the ms positions the polling
						// thread writes.
						mProgressBar.setMax(iduration);
						mstrCurTotalTime = OtherUtil.FormatDuration(iduration / 1000);
						// mProgressThread is the single polling thread created in initView.
						// A Thread can be started only once, so only the first play starts it.
						if (mProgressThread != null && mProgressThread.getState() == Thread.State.NEW)
							mProgressThread.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Reset returns the player to idle after a failed load. The buttons are
					// restored through the handler because this code runs off the UI thread.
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
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_preview);
        
        animation = AnimationUtils.loadAnimation(
 	    		this, R.anim.pump_bottom);
        
        Intent intent = getIntent();
        // Index defaults to 0 when the extra is absent.
        miCurIndex = intent.getIntExtra("cur_index", 0);
        mlist = (ArrayList<HashMap<String, Object>>)intent.getSerializableExtra("cur_list");
        
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
    	// Wallpapers come from strWallPath + "version" + separator + app version + separator.
    	String curVerWallPath =  DefUtils.strWallPath+ "version"+
 	    		File.separator+strVersion+File.separator;
        
        wallList = getWalls(curVerWallPath);
        
        // Restores the position saved by onPause; changeBackground advances it by one on the first
        // updateView.
        iWallPos = AppPreference.getWallPos();
        previewPlayer = new MediaPlayer();
        
        // MyHandler is created on the UI thread here, so its messages and posted runnables run on
        // that thread.
        mMyHandler = new MyHandler(); 
        mstrCurTotalTime = "";
    	
        // initView must follow the creation of the player and handler, and updateView must follow
        // initView, since it uses the views initView looks up.
        initView();
    	
        updateView();
        
        bkLayout.startAnimation(animation);
	   
    }   

		/**
		 * A path of length 0 fails at once with a toast; otherwise a yes/no dialog asks before
		 * deleting.
		 */
		private void confirmDelete(){
	    	
	    	if(((String)mlist.get(miCurIndex).get("_dir")).length()<=0){

	    		Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
	    		
	    	}
	    	else {
				AlertDialog.Builder builder = new AlertDialog.Builder(RingPreviewerActivity.this)
				.setTitle(R.string.title_notice)
				.setMessage(R.string.msg_del);
		    
				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						try{
							
							final String strDir = (String)mlist.get(miCurIndex).get("_dir");
							Log.i(TAG, "confirmDelete: " + strDir);				 
							if(strDir.length() > 0){
								File file = new File(strDir);
								try {
								 	// Only an existing regular file is deleted. A missing path
								 	// shows the failure toast yet still drops the entry from the
								 	// list below.
								 	if (file.isFile() && file.exists()) {  
								        if (!file.delete()) {
								        	Toast.makeText(RingPreviewerActivity.this, R.string.msg_del_fail, 1000).show();
								        	return;
								        }
								        Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_success,
												1000).show();
								    }
								 	else{
								 		Toast.makeText(
												RingPreviewerActivity.this,
												R.string.msg_del_fail,
												1000).show();
								 		
								    }
								} catch (Exception e) {
								    e.printStackTrace(); 
								    Toast.makeText(RingPreviewerActivity.this,
											R.string.msg_del_fail, 1000).show();
								}
								
								// The entry is removed from the list unless the file could not
								// be deleted. The index is then clamped. Removing the last of 3
								// entries at index 2 leaves index 1. An empty list leaves index
								// -1.
								mlist.remove(miCurIndex);
								if (miCurIndex < 0)
									miCurIndex = 0;
								if (miCurIndex >= mlist.size())
									miCurIndex = mlist.size() - 1;
								// Duration is probed only when an entry remains, since
								// getCurPlayerDuration reads mlist at miCurIndex.
								mstrCurTotalTime = mlist.size() > 0 ? getCurPlayerDuration() : "";
								mMyHandler.sendEmptyMessage(2);
								// updateView then advances the wallpaper and plays the new current
								// entry, or hides the controls if none remain.
								RingPreviewerActivity.this.updateView();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}

		    	}) .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
				}).setCancelable(true).show();	    		
		    	
	    	}
	    	
	    }

	    /**
	     * Resets the buttons and the pause flag even when the player is idle, since stopPlay acts
	     * only while playing.
	     */
	    private void stopPlayControl() {
			mBtnPlay.setVisibility(View.VISIBLE);
		    mBtnStop.setVisibility(View.INVISIBLE);
		    mbPause = false;
		    stopPlay();
		}
    private final static int SHOW_DIALOG = 1;
	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case SHOW_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);

			miSetType = 0;
			builder.setSingleChoiceItems(R.array.ring_types_a,
					miSetType, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							miSetType = item;
						}
					}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cases 0 to 2 need an existing regular file plus a successful copy,
							// register and default set; any failure shows the matching failure
							// toast.
							switch (miSetType) {
							case 0:
		                    	
		                    	 String strFile = (String) mlist.get(miCurIndex).get("_dir");
		                    	 File file = new File(strFile);
		 	            		 if(file.isFile()&& file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_RINGTONE)){
		 	    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ringtone_success,
		 	    							1000).show();
		 	    					Log.i(TAG, "ringtone file.getAbsolutePath() = "
		 	    							+ file.getAbsolutePath());
		 	            		 }
		 	            		 else{
		 	            		     Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_ring_failed,1000).show();	 	            			
		 	            		 }
							
								break;	                    
							case 1:  
								 strFile = (String) mlist.get(miCurIndex).get("_dir");
								 file = new File(strFile);
		 	            		 if(file.isFile()&& file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_NOTIFICATION)){
		 	    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_success,
		 	    							1000).show();
		 	    					Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = "
		 	    							+ file.getAbsolutePath());
		 	            		 }
		 	            		 else{
		 	            		     Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_notification_failed,1000).show();	 	            			
		 	            		 }
								break;
							case 2:
								 strFile = (String) mlist.get(miCurIndex).get("_dir");
			                     file = new File(strFile);
			 	            	if(file.isFile()&& file.exists() && addAndSetRingtone(file, RingtoneManager.TYPE_ALARM)){
			 	    					Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_success,
			 	    							1000).show();
			 	    					Log.i(TAG, miSetType + "  ringtone file.getAbsolutePath() = "
			 	    							+ file.getAbsolutePath());
			 	            	}
			 	            	else{
			 	            		  Toast.makeText(RingPreviewerActivity.this, R.string.tip_set_alarm_failed,1000).show();
			 	            	}                                    
								break;
							case 3:
								// Case 3 registers the file as a ringtone without making it the
								// default, then lets the user pick a contact.
								assingToContact();
								break;

							}

						}
					}).setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			return builder.create();
		}

		return null;
	}
 /**
  * Returns true only when addRingtone gave a MediaStore Uri, which is then set as the system
  * default for the same type.
  */
 private boolean addAndSetRingtone( File file,int ringtoneType) {
	
		Uri ringtoneUri = addRingtone(file,ringtoneType);
		
		/*
		 * With the new Ringtone in the media store we can tell
		 * RingtoneManager to set that Ringtone as the new default
		 */	
		if (ringtoneUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType,
					ringtoneUri);
			return true;
		}
		return false;
	}
	/**
	 * Copies the file into the per-type folder, rebuilds its MediaStore row and returns the new
	 * Uri, or null on any failure.
	 */
	private Uri addRingtone( File file,int ringtoneType) {
		String strDest = null;
		ContentValues contentValues;
		File destFile;
		Uri uri = null;
		Uri contentUri;
		String absoluteString;
		try{
		strDest = copyMP3(getApplicationContext(),file,ringtoneType);		
		destFile = new File(strDest);
		// A failed copy leaves a missing or partial file whose length differs from the source, and
		// this check rejects it; a missing file reports length 0.
		if (destFile.length() != file.length())
			return null;
		contentValues = new ContentValues();
		contentValues.clear();
		contentValues.put(MediaStore.MediaColumns.DATA,
				destFile.getAbsolutePath());
		contentValues.put(MediaStore.MediaColumns.TITLE, destFile.getName());
		contentValues.put(MediaStore.MediaColumns.SIZE, destFile.length());
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		// One of the alarm, notification and ringtone flags is set true to match the type, and
		// music is false; other types set no flags.
		if(ringtoneType==RingtoneManager.TYPE_ALARM){
		contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
		contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
		contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

		}
		else if(ringtoneType==RingtoneManager.TYPE_NOTIFICATION){
		contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
		contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);			
		}
		else if(ringtoneType==RingtoneManager.TYPE_RINGTONE){
			contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
			contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
		}
		contentUri = MediaStore.Audio.Media.getContentUriForPath(destFile
						.getAbsolutePath());
		//delete duplicate entries
		 absoluteString =  destFile.getAbsolutePath();
	    // Deleting rows with the same file path before the insert keeps one row per file when the
	    // same sound is set again.
	    getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{absoluteString});
	   
	    //insert
		 uri = getContentResolver().insert(contentUri, contentValues);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return uri;
	}
	
	/**
	 * Returns the destination path whether or not the copy succeeded; addRingtone compares file
	 * lengths to tell. Alarm with a.mp3 gives strRingPath + "version/" + version + "/alarm/a.mp3";
	 * an unknown type puts the file directly in the version folder.
	 */
	public static String copyMP3(Context c,File f,int ringtoneType) {
		final String strVersion = DefUtils.getAppVersion(c);
		String strDest = DefUtils.strRingPath +"version"+
			     File.separator+strVersion+File.separator;
    	  switch(ringtoneType){
 			 case RingtoneManager.TYPE_ALARM:
 				strDest = strDest+"alarm"+"/";	
 			 
 			 break;
 			 case RingtoneManager.TYPE_NOTIFICATION:
 			 strDest = strDest+"notification"+"/";	
 			 
 			 break;
 			 case RingtoneManager.TYPE_RINGTONE:
 			 strDest = strDest+"ringtone"+"/";	
 			
 			 break;
 			 default:
 			 break;
    	      }
					strDest = strDest+f.getName();
					try {
						File dest = new File(strDest);
						// Creates missing parent folders so the copy has a place to write.
						if (!dest.getParentFile().exists()) {
							dest.getParentFile().mkdirs();
						}
						FileUtil.copyFile(
								f.getAbsolutePath(),strDest
								);
					} catch (Exception e) {
						e.printStackTrace();
					}
		return strDest;

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops and resets the player before the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mbPause = false;
			previewPlayer.stop();
			previewPlayer.reset();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the file with ringtone flags, then opens ChooseContactActivity with the Uri as its
	 * data. A null Uri or a failed launch shows a plain error toast.
	 */
	public void assingToContact(){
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
				Toast.makeText(this, "error", 1000).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, "error", 1000).show();
		}
		
	}
	  /**
	   * Stops playback when the screen is left and saves the wallpaper position that onCreate
	   * restores.
	   */
	  @Override
    public void onPause(){
    	Log.i(TAG, "-------------- onPause called !");
    	stopPlayControl();
    	AppPreference.putWallPos(iWallPos);
    	super.onPause();
    }

	@Override
	protected void onDestroy() {
		// Holding the activity lock makes release wait for any play worker still preparing.
		// Interrupt and join end the polling thread first, so it no longer reads the player; join
		// returns at once if the thread never started.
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
  * Collects absolute paths of .jpg and .jpeg files, matched case-insensitively, in the order
  * listFiles returns them. A missing folder or a null listing yields an empty list.
  */
 public ArrayList<String> getWalls(String strDir){
        
        final ArrayList<String> lstWalls = new ArrayList<String>();
        
        File fDir = new File(strDir);
		if(fDir.exists()){
			File fSubs[] = fDir.listFiles(new FilenameFilter(){

				@Override
				public boolean accept(File dir, String filename) {
					String strLowerName = filename.toLowerCase();
					if(strLowerName.endsWith(".jpg") ||
							strLowerName.endsWith(".jpeg")){
						return true;
					}
					
					return false;
				}
				
			});

			if (fSubs != null)
			for(File f : fSubs){
				lstWalls.add(f.getAbsolutePath());
			}
		}

        return lstWalls;
    }
    /**
     * Moves to the wallpaper after pos and wraps around; with 3 walls, pos 2 gives (2+1) % 3 = 0.
     */
    private void changeBackground(int pos){
        
        pos++;
    	// The old bitmap is recycled before loading, so only one is held.
    	if(bmpBK != null && !bmpBK.isRecycled()){
        	bmpBK.recycle();
        	bmpBK = null;
        }
        
        if(wallList.size() > 0){
        		iWallPos = pos % wallList.size();
        		String strBackFile = wallList.get(iWallPos);
            
	        	int iWidth = bkLayout.getWidth();
		    	// Width is 0 before the layout is measured, as during onCreate, so the screen
		    	// width is used instead.
		    	if(iWidth == 0){
		    		Display display = getWindowManager().getDefaultDisplay(); 
		        	DisplayMetrics dm = new DisplayMetrics();  
		        	display.getMetrics(dm);	        	
		        	iWidth = dm.widthPixels;
		    	}
	        	
		    	bmpBK = OtherUtil.getBitmapFromLargeWidth(
		    		strBackFile, iWidth);
        }
        // Without walls bmpBK stays null and the background is cleared.
        if(bmpBK != null){
	        BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBK);
	        bkLayout.setBackgroundDrawable(bmpDrawable);
        }
        else{
        	bkLayout.setBackgroundDrawable(null);
        }
    	
    }
    
	/**
	 * Runs on the UI thread: message 1 shows an elapsed time string, and message 2 resets elapsed
	 * to 0:00 and shows mstrCurTotalTime as the total.
	 */
	class MyHandler extends Handler{
		
		public void handleMessage(Message message){
			
			switch(message.what){
			
			case 1:
				
			if(mTvTime != null)
				mTvTime.setText((String)message.obj);
			
			break;
			
			case 2:
				if(mTvTime != null){
					mTvTime.setText("0:00");
					mTvEnd.setText(mstrCurTotalTime);
				}
				
			break;
			}
			super.handleMessage(message);
		}
	}
  }
