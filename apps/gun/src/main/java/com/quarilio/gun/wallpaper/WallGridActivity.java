/*
 * Shows the JPEG files of the local wallpaper folder as a grid of thumbnails, newest first. A tap
 * opens the full viewer at that image, and a long press deletes the image after confirmation.
 * getAllImgs fills mList, the adapter reads it through getSize and getElement, and each change to
 * mList is followed by message 0 to mHandler, which redraws the grid. onResume rescans on every
 * return except the first. The banner's ad unit comes from the third entry of
 * SplashActivity.mAdsList and is added only when that entry exists.
 */
package com.quarilio.gun.wallpaper;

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
import com.quarilio.gun.R;
import com.quarilio.gun.SplashActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Stays true until the first onResume, so the scan onCreate just made is not repeated.
	 */
	private boolean bFirst = true;
	/**
	 * Absolute image paths in grid order. The list is replaced whole on each rescan and passed to
	 * the viewer.
	 */
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;
	private static final String TAG = "WallGridActivity";
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.wp_grid);
		mGridView = (GridView) findViewById(R.id.grid);
		// A missing folder gives an empty list and an empty grid.
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size="+mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);     
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> adapterView, View v,
					int iPos, long lPos) {
				// Positions outside the current list show an error toast instead of opening the
				// viewer.
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					// The viewer gets the whole list plus the index. The cast holds because mList
					// is only assigned ArrayLists.
					intent.putExtra("img_list", (ArrayList<String> ) mList);
					startActivity(intent);
				} else
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error),
							Toast.LENGTH_SHORT).show();

			}
		});
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
            @Override  
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int iPos, long lPos) {  
            	// The path is captured now and found again by value on Yes, so a rebuilt list
            	// still loses the right entry. A bad position gives null, so indexOf returns -1
            	// and the error toast shows.
            	final String strSel = getElement(iPos);
                 
            	AlertDialog.Builder  builder=new  AlertDialog.Builder(WallGridActivity.this)
        			.setTitle(R.string.title_warning).setMessage(R.string.msg_del);
            	builder.setPositiveButton(R.string.btn_yes,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog,
        							int which) {
        						try {
        							int iIdx = mList.indexOf(strSel);
        							if (iIdx >= 0 && iIdx < mList.size()) {
        								String strImgFile = mList.get(iIdx);
        								File f = new File(strImgFile);
        								// A file that is already missing counts as deleted. Only a
        								// failed delete keeps the entry and shows the toast.
        								if (f.exists() && !f.delete()) {
        									Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
        									return;
        								}
        								
        								mList.remove(iIdx);
        								mHandler.sendEmptyMessage(0);
        							}
        							else
        								Toast.makeText(getApplicationContext(), 
        										getString(R.string.del_error),
        										   Toast.LENGTH_SHORT).show();
        						} catch (Exception e) {
        							// Any exception is only printed, and the list is left as it
        							// was.
        							e.printStackTrace();
        						}
        					}
        				}).setNegativeButton(R.string.btn_cancel,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog,
        							int which) {
        					}
        				}).setCancelable(true).show();  
                return true;  
            }  
        }); 
		
        // Index 2 selects the third ad unit id. With fewer than three entries no banner is added
        // and mAdView stays null, which onDestroy checks.
        int iIndex = 2;
        
		if(SplashActivity.mAdsList.size() > iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			mAdView = adView;
			LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
	        layout.addView(adView);
	        AdRequest adrequest = new AdRequest();
	        adView.loadAd(adrequest);
		}
		
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private int getSize() {
		// A null list counts as empty.
		return (mList != null) ? mList.size() : 0;
	}

	private String getElement(int index) {
		// Returns null for any index outside the list. getView and the long press both handle that
		// null.
		return (mList != null) && index >= 0 && index < mList.size() ? mList
				.get(index) : null;
	}

	/*
	 * get List of all images
	 * 
	 * @param strDir: image path
	 * 
	 * @return:all image list
	 */
	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir="+strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return (filename.toLowerCase().endsWith(".jpg") || filename
							.toLowerCase().endsWith(".jpeg"));
				}
			});
			// listFiles returns null when the path is not a readable directory
			if (fSubFiles != null) {
				// Sorted with sortByTime so the most recently modified file comes first.
				Arrays.sort(fSubFiles, new sortByTime());
				for (File file : fSubFiles)
					list.add(file.getAbsolutePath());
			}
		}

		return list;
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		// Later resumes rebuild the list from disk and redraw, so files changed while another
		// screen was in front show up.
		if(bFirst) 
			bFirst = false;
		else {
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The banner exists only when an ad unit id was found, hence the null check. It is nulled
		// so a second call does nothing.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
	
	private class sortByTime implements Comparator<File> {
		public int compare(File f1, File f2) {
			// Only the sign of the difference is used. With f1 at 100 and f2 at 200 the difference
			// is 100, so it returns 1 and f2 sorts first.
			long lDiff = f2.lastModified() - f1.lastModified();
			return lDiff > 0 ? 1 : (lDiff < 0 ? -1 : 0);
		}
	}
	
	// Notifying the grid adapter the data set has changed
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	private class GridAdapter extends BaseAdapter {// 自定义的适配器类
		public GridAdapter() {
		}

		public int getCount() {
			return getSize();
		}

		public Object getItem(int index) {
			return getElement(index);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated only when there is none to recycle. Otherwise the holder in
			// its tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this)
						.inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = getElement(position);
			if (strImgFile != null) {
				Log.i(TAG, "img="+strImgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This pass reads only the width and height and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);
				final int imgWidth = options.outWidth;
				Log.i(TAG, "imgw="+ options.outWidth);
				Log.i(TAG, "imgh="+ options.outHeight);
				// Images up to 200 pixels wide load at full size; wider ones are decoded at a
				// quarter of each side or less, until the width is at most 200, so a 1600x1200 file
				// becomes 200x150.
				if (imgWidth <= 200)
					options.inSampleSize = 1;
				else
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				
				// The second pass decodes the pixels at the chosen sample size.
				options.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}

			return convertView;
		}
	}

	/**
	 * Keeps the image view of a recycled cell, so findViewById runs once per inflated cell.
	 */
	private final class ViewHolder {
		public ImageView iv;
	}	
}
