/*
 * Shows the .jpg and .jpeg images of the wallpaper directory as a thumbnail grid, newest first,
 * with a banner ad below it. The path list in mList is the state shared by the adapter, the click
 * handlers and onResume. The adapter reads it only through getSize and getElement, so a replaced
 * or shortened list appears once message 0 reaches mHandler and the adapter is notified. A tap
 * opens WallImgActivity with the whole list and the chosen position. A long press offers to delete
 * that image, and every return to the screen after the first rescans the directory.
 */
package com.quarilio.iphoneTandroid.wallpaper;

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
import com.quarilio.iphoneTandroid.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private final static String TAG = "WallGridActivity";
	
	/**
	 * Lets the first onResume, which follows onCreate, skip the rescan, since onCreate has just
	 * built the list.
	 */
	private boolean bFirst = true;	
	private GridView mGridView;
	private GridAdapter mAdapter;	
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 does anything; any other what value is ignored.
			switch (msg.what) {
			case 0:	// 更新GridView
				mAdapter.notifyDataSetChanged();
				break;				
			}
		};
	};	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);
		
		mGridView = (GridView) findViewById(R.id.grid);
		
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int iPos, long lPos) {
				// A position outside the current list shows an error toast instead of opening the
				// viewer.
				if (!(iPos < 0 || iPos >= mList.size())) {
					Intent in = new Intent(WallGridActivity.this, WallImgActivity.class);
					in.putExtra("img_pos", iPos);
					// The cast holds because every value ever assigned to mList is an ArrayList.
					in.putExtra("img_list", (ArrayList<String>) mList);
					startActivity(in);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int iPos, long lPos) {
				// The path is captured now and looked up again with indexOf on confirmation, so
				// the matching entry is removed even if the list was rescanned meanwhile; a null
				// or vanished path ends in the error toast.
				final String strSel = getElement(iPos);
				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
				            									.setTitle(R.string.title_warning)
				            									.setMessage(R.string.msg_del);
				            									
				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int iIdx = mList.indexOf(strSel);
							if (!(iIdx < 0 || iIdx >= mList.size())) {
								String strImgFile = mList.get(iIdx);
								File f = new File(strImgFile);
								// A file that exists but cannot be deleted keeps its list entry
								// and only shows the error toast.
								if (f.exists() && !f.delete()) {
									Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
									return;
								}
								
								// The entry is removed once its file is deleted or already gone.
								mList.remove(iIdx);
								// The change reaches the grid through the handler's message 0
								// rather than a direct adapter call.
								mHandler.sendEmptyMessage(0);
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();	
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).setCancelable(true).show();
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
	    AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    mAdView = adView;
	    adLayout.addView(adView);
	    adView.loadAd(new AdRequest());
	    
	    Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
	    mGridView.startAnimation(animation);
	}
	
	private class GridAdapter extends BaseAdapter {

		public GridAdapter() {
			
		}
		
		@Override
		public int getCount() {
			// An empty or null list gives a count of 0, which leaves the grid blank.
			return getSize();
		}

		@Override
		public Object getItem(int index) {
			return getElement(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Item views are recycled: a layout is inflated only when no convertView is offered,
			// and its ImageView is cached in a ViewHolder tag so later calls skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String strImgFile = getElement(position);
			if (strImgFile != null) {
				Log.i(TAG, "img=" + strImgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the width and height without allocating pixels, so
				// the sample size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);						
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
				// Images up to 200 px wide are decoded at full size. Wider ones are decoded at a
				// quarter of each side or less, until the width is at most 200, so a 1024x768 image
				// becomes 128x96.
				if (imgWidth <= 200) {
					options.inSampleSize = 1;
				} else {
					options.inSampleSize = 4;   
					// Each doubling halves both sides; a 3000 px wide image goes from 4 to 8 to
					// 16, ending at 187 px wide.
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;			
				// decodeFile returns null for a file it cannot decode, which leaves the recycled
				// ImageView cleared rather than showing the previous image.
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);								
				holder.iv.setImageBitmap(bmp);
			}
			
			return convertView;
		}
		
	}
	
	private final class ViewHolder {
		public ImageView iv;
	}
	
	private int getSize() {
		// A null list counts as empty.
		return (mList != null) ? mList.size() : 0;
	}
	
	private String getElement(int index) {
		// Out-of-range or null-list lookups give null instead of throwing, which getView and the
		// long-press handler rely on.
		return (mList == null || index < 0 || index >= mList.size() ? null
				: mList.get(index));
	}
	
	/**
     * Lists the .jpg/.jpeg files in a directory, newest first.
     * 
     * @param strDir
     * @return absolute paths of the images
     */
    private ArrayList<String> getAllImgs(String strDir) {
    	Log.i(TAG, "strDir=" + strDir);
    	ArrayList<String> list = new ArrayList<String>();
    	File fDir = new File(strDir);
    	// A missing directory gives an empty list rather than an error.
    	if (fDir.exists()) {
    		File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg")) {
						return true;
					}
					return false;
				}
			});
    		// listFiles returns null when the path is not a directory or cannot be read.
    		if (fSubFiles == null) {
    			return list;
    		}
    		Arrays.sort(fSubFiles, new sortByTime());
    		for (File f : fSubFiles) {
    			list.add(f.getAbsolutePath());
    		}
    	}
    	return list;
    }
    
    // sort
    private class sortByTime implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			// The arguments are swapped so that later modification times sort first, and
			// Long.compare avoids the overflow that subtracting timestamps could cause.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
		
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		if (bFirst)
			bFirst = false;
		else {
			// The rescan picks up images added or deleted while another activity, such as the
			// viewer, was in front.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy, and the field is cleared so it is never
		// destroyed twice.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
    
}
