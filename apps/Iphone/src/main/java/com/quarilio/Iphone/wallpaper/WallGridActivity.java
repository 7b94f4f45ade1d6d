/*
 * Shows the JPEG files of the local wallpaper folder as a grid of thumbnails, newest first, with a
 * banner ad below and a drop-in animation on the grid. The path list is read from disk in onCreate
 * and read again on each later resume; the adapter reads it through getSize and getElement, so
 * replacing or shrinking it shows up once notifyDataSetChanged runs. A tap opens WallImgActivity
 * with the tapped position and the whole path list. A long press asks before deleting that file,
 * then removes its path and refreshes the grid through the handler.
 */
package com.quarilio.Iphone.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.Iphone.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WallGridActivity extends BaseImgActivity{
	private static final String TAG 	= "WallGridActivity";
	private GridView mGridView;
	/**
	 * Absolute image paths in the order shown, which is also the order handed to WallImgActivity.
	 */
	private List<String> mList					= new ArrayList<String>();
	private AdView mAdView;
	private GridAdapter mAdapter;
	/**
	 * Lets onResume skip the first resume, since onCreate has just loaded the list.
	 */
	private boolean bFirst						= true;
	
	/**
	 * Message 0 is the only case handled, and it asks the grid to redraw from the current mList.
	 */
	private Handler mHandler = new Handler() {
	@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 0:
					mAdapter.notifyDataSetChanged();
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wp_grid);

		mGridView 	= (GridView)findViewById(R.id.grid);
		mList 		= getAllImgs(DefUtils.strWallLocal);

		Log.i(TAG, "size="+mList.size());
		
		mAdapter 	= new GridAdapter();
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, final int iPos, long id){
				if(iPos < 0 || iPos >= mList.size()){
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
				intent.putExtra("img_pos", iPos);
				// The cast holds because getAllImgs always returns an ArrayList.
				intent.putExtra("img_list", (ArrayList<String>)mList);
				WallGridActivity.this.startActivity(intent);
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int iPos, long id){
				// The path is captured now and looked up again when the user confirms, since
				// onResume may have replaced the list in between; an out-of-range position gives
				// null, which indexOf misses, so the error toast shows.
				final String strSel = getElement(iPos);
				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
				.setTitle(R.string.title_warning)
		  		.setMessage(R.string.msg_del);
				
				builder.setPositiveButton(R.string.btn_yes, new android.content.DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						try {						
							int iIdx = mList.indexOf(strSel);
							if(iIdx < 0 || iIdx >= mList.size()){
								Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
								return;
							}
							String strImgFile = mList.get(iIdx);
							File f = new File(strImgFile);
							// A file that is already gone is not an error; its path is still
							// dropped from the list.
							if (f.exists() && !f.delete()) {
								Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
								return;
							}
							mList.remove(iIdx);
							mHandler.sendEmptyMessage(0);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
					}
				})
				.setCancelable(true)
				.show();
				// Returning true consumes the long press, so no normal click also fires.
				return true;
			}
		});
	  
		//==========================//
		//===========广告===========//
		//==========================//
		// Create the adView
		LinearLayout adLayout= (LinearLayout) this.findViewById(R.id.adlayout);
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		mAdView = adView;
		// Add the adView to it
		adLayout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		//==========================//
		//============END===========//
		//==========================//
		//==========================//
		//===========动画===========//
		//==========================//
		final Animation pushTopInAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(pushTopInAnim);
	}
	
	private int getSize(){
		// An empty or null list gives a count of zero and an empty grid.
		return (mList != null) ? mList.size() : 0;
	}

	private String getElement(int index){
		if(mList != null && index >= 0 && index < mList.size())
			return mList.get(index);
		else 
			return null;
	}

	/**
	 * A missing or unreadable folder yields an empty list rather than null.
	 */
	private ArrayList<String> getAllImgs(String strDir){
		Log.i(TAG, "strDir="+strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if(!fDir.exists())
			return list;
		File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matches on the file name suffix, ignoring case.
				String lower = filename.toLowerCase(Locale.US);
				// Locale.US keeps the lowercasing independent of the device language, so ".JPG"
				// and ".Jpeg" also match.
				return (lower.endsWith(".jpg") || lower.endsWith(".jpeg"));
			}
		});
		// listFiles returns null when the directory cannot be read
		if(fSubFiles == null)
			return list;
		
		Arrays.sort(fSubFiles, new sortByTime());
		for(File file : fSubFiles) {
			list.add(file.getAbsolutePath());
		}
		
		return list;
	}

	protected synchronized void onResume(){
		super.onResume();
		if(bFirst)
			bFirst = false;
		else {
			// Rereading on return picks up files added or deleted while another screen was in
			// front.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is released before the activity is torn down, and nulled so it is not
		// destroyed twice.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	/**
	 * Cached in each recycled cell's tag so getView does not search the layout again.
	 */
	private final class ViewHolder {
		public ImageView iv;
	}
  
	private class GridAdapter extends BaseAdapter{
		public GridAdapter(){}
		
		public int getCount(){
			return getSize();
		}
	
		public Object getItem(int index){
			return getElement(index);
		}
	
		public long getItemId(int position){
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// A null convertView means no recycled cell exists, so one is inflated and its holder
			// attached.
			if(convertView == null){
				holder 		= new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv 	= (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}
			else 
				holder = (ViewHolder)convertView.getTag();
			
			String strImgFile = getElement(position);
			if(strImgFile != null){
				Log.i(TAG, "img="+strImgFile);
				// First pass reads only the image size; no pixels are decoded and the returned
				// bitmap is null.
				BitmapFactory.Options options=new BitmapFactory.Options();  
					options.inJustDecodeBounds = true;  
				Bitmap bitmap = BitmapFactory.decodeFile(strImgFile,options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw="+options.outWidth);
				Log.i(TAG, "imgh="+options.outHeight);
				// Picks a power-of-two sample size that brings the width to 200 or less, e.g.
				// width 1000: 4 gives 250, still over 200, so 8 gives 125; width 150 keeps 1. The
				// loop runs in both cases but never changes a sample of 1.
				if(imgWidth <= 200)
					options.inSampleSize = 1;
				else
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				// Second pass decodes the scaled-down pixels for the thumbnail.
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(strImgFile,options);  
				holder.iv.setImageBitmap(bitmap);
			}
			return convertView;
		}
	}
	
	// Newest files first
	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1,File f2) {
			// Arguments are swapped to sort by modification time descending.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}
}
