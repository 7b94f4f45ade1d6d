/*
 * Shows the .jpg and .jpeg files of the local wallpaper folder in `DefUtils.strWallLocal` as a
 * grid of thumbnails, newest first, with a banner ad added to the ad layout. A tap opens
 * `WallImgActivity` with the tapped position and the whole path list. A long press asks before
 * deleting that file, then drops it from the list and refreshes through the handler. On every
 * resume after the first, the folder is scanned again. The adapter reads `mList` only through
 * `getSize` and `getElement`, so replacing or shrinking the list needs nothing more than
 * `notifyDataSetChanged`.
 */
package com.quarilio.baby.wallpaper;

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
import com.quarilio.baby.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private static final String TAG = "WallGridActivity";
	
	private GridView         mGridView;
	private GridAdapter      mAdapter;
	/**
	 * Skips the rescan on the first `onResume`, since `onCreate` has just built the list.
	 */
	private boolean          bFirst = true;
	
	/**
	 * Absolute image paths in display order, shared by the adapter, both item listeners and the
	 * intent sent to the image screen.
	 */
	private List<String>     mList = new ArrayList<String>();
	private AdView mAdView;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_grid);
        
        mGridView = (GridView)findViewById(R.id.grid);
        mList = getAllImgs(DefUtils.strWallLocal);
        Log.i(TAG, "size=" + mList.size());
        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					final int iPos, long lPos) {
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					// The whole list goes along so the image screen can move on from the tapped
					// position; the cast holds because the list is always created as an
					// `ArrayList`.
					intent.putExtra("img_list",(ArrayList<String>)mList);
					startActivity(intent); 
				}
				else{
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();	
				}
			}
        	
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, final int iPos, long lPos) {
				// The path is taken at press time and looked up again with `indexOf` on confirm,
				// so a rescan in between still removes the right entry, or shows the error toast
				// if the entry is gone.
				final String strSel = getElement(iPos);
				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
						.setTitle(R.string.title_warning).setMessage(R.string.msg_del);   
				
				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				try {
							int iIdx = mList.indexOf(strSel);
							if (iIdx >= 0 && iIdx < mList.size()) {
								/**delete file*/
								String strImgFile = mList.get(iIdx);
								File f = new File(strImgFile);
								// A file that no longer exists is still removed from the grid.
								if (f.exists()) {
									// A failed delete keeps the entry in the grid.
									if (!f.delete()) {
										Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
										return;
									}
								}
								/**Remove it from the list and refresh*/
								mList.remove(iIdx);
	        					mHandler.sendEmptyMessage(0);
							}
							else{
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
				// Returning true consumes the long press, so no item click fires after it.
				return true;
			}
        	
        });
        
        
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
        AdView adView = new AdView(this,AdSize.BANNER,"YOUR_AD_UNIT_ID");
        mAdView = adView;
        adLayout.addView(adView);
        adView.loadAd(new AdRequest());
        
        /** Animation show*/
        Animation animation = AnimationUtils.loadAnimation(WallGridActivity.this, R.anim.grow_from_top);
        mGridView.startAnimation(animation);
    }
    
    /**
     * Built during construction on the main thread, so `handleMessage` runs on the UI thread; only
     * `what` 0 does anything, and it redraws the grid.
     */
    private  Handler  mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
    };
    
    private class GridAdapter extends BaseAdapter {
		public GridAdapter() {
		}

		@Override
		public int getCount() {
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
			ViewHolder holder = null;
			// Recycled views carry their `ViewHolder` as a tag, which saves inflating and looking
			// up the `ImageView` again.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			/**Set view content*/
			String strImgFile = getElement(position);
			// A null path, from an out-of-range position, leaves the view's image unchanged.
			if (strImgFile != null) {
				Log.i(TAG, "img="+strImgFile);
				final BitmapFactory.Options options = new BitmapFactory.Options();    
			    options.inJustDecodeBounds = true;   
		        // A bounds-only decode fills `outWidth` and `outHeight` without allocating pixels.
		        BitmapFactory.decodeFile(strImgFile, options);   	
		        int imgWidth = options.outWidth;   
		        Log.i(TAG, "imgw="+options.outWidth);   
		        Log.i(TAG, "imgh="+options.outHeight);   
		    
		        // Decodes at a quarter of each side or less once the width passes 200, doubling the
		        // sample size until the width is at most 200; narrower images load at full size.
		        if (imgWidth > 200)   
		            options.inSampleSize = 4;    
		        else    
		            options.inSampleSize = 1;   
		        // Only the width is checked. For example, width 1000 starts at 4, and 1000/4 = 250
		        // is over 200, so the size becomes 8 (125 wide). Width 800 stays at 4, since 200
		        // is not over 200.
		        while (imgWidth / options.inSampleSize > 200)
		            options.inSampleSize *= 2;
		        options.inJustDecodeBounds = false;   
		        Bitmap bmp = BitmapFactory.decodeFile(strImgFile,options); 
		    	holder.iv.setImageBitmap(bmp); 	
			}
			
			return convertView;
		}
    }
    
    private final class ViewHolder {
    	public ImageView  iv;
		
	}
    
    private int getSize(){
    	// A null list counts as empty, so the grid shows no cells.
    	return mList != null ? mList.size() : 0;
    }
    
    private String getElement(int index){
    	return (mList != null && index >=0 && index < mList.size()) ? mList.get(index) : null;
    }
    
	private ArrayList<String> getAllImgs(String strDir){
		Log.i(TAG, "strDir="+strDir);

		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			// Matching is by the .jpg or .jpeg suffix, ignoring case.
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					String file = filename;
					return file.toLowerCase().endsWith(".jpg") || file.toLowerCase().endsWith(".jpeg");
				}
			});
			
			// listFiles returns null if the directory cannot be read; an empty list is returned then.
			if (fSubFiles == null) {
				return list;
			}
			// Files are ordered newest first; `Arrays.sort` is stable, so files with equal times
			// keep their listing order.
			Arrays.sort(fSubFiles, new sortByTime());
		 
			for (File file : fSubFiles) {
				list.add(file.getAbsolutePath());
			}
		}
		return list;
	}
	
	/** Newest files first */
	private class sortByTime implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			// Swapping the arguments gives descending order, and `Long.compare` avoids the
			// overflow that subtracting two longs could cause.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}
	
	@Override
	protected synchronized void onResume() {
		super.onResume();
		if (bFirst) {
			bFirst = false;
		}
		else{
			// The rescan picks up files changed while another screen was in front; the list
			// reference is replaced, and the adapter sees it through `getSize` and `getElement`.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before `super.onDestroy()`, and the field is cleared so it is
		// not destroyed twice.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
}
