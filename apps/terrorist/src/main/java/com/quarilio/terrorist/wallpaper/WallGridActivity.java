/*
 * Shows the JPEG files of a local wallpaper folder as a grid of thumbnails, newest first. Tapping
 * one opens WallImgActivity with the whole path list and the tapped position, and a long press
 * deletes that file after a confirmation dialog. mList holds absolute paths and is shared by the
 * adapter, the click handlers and onResume. Changes reach the grid by sending message 0 to
 * mHandler, which calls notifyDataSetChanged. Every resume after the first reloads the folder, so
 * files added or removed elsewhere show up, and a banner ad loaded in onCreate is destroyed in
 * onDestroy.
 */
package com.quarilio.terrorist.wallpaper;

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
import com.quarilio.terrorist.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private final static String TAG = "WallGridActivity";

	private GridView mGridView;
	private GridAdapter mAdapter;
	private boolean bFirst = true;
	
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;
	/**
	 * Message 0 is the only case acted on; it redraws the grid from whatever mList currently
	 * holds.
	 */
	private Handler mHandler = new Handler() {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);

		mGridView = (GridView) findViewById(R.id.grid);
		// getAllImgs returns an empty list when the folder does not exist, so the grid then simply
		// shows nothing.
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int iPos, long id) {
				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					// The cast holds because mList is only ever assigned an ArrayList, both here
					// and in its initializer.
					intent.putExtra("img_list", (ArrayList<String>)mList);
					startActivity(intent);
				}else {
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, final int iPos, long id) {
				// The path is captured now, but the confirm handler looks it up again by value,
				// since onResume may have replaced mList while the dialog was open; a missing path
				// gives index -1 and the error toast.
				final String strSel = getElement(iPos);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WallGridActivity.this)
						.setTitle(R.string.title_warning)
						.setMessage(R.string.msg_del);

				builder.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									int iIdx = mList.indexOf(strSel);
									if (iIdx >= 0 && iIdx < mList.size()) {
										String strImgFile = mList.get(iIdx);
										File f = new File(strImgFile);
										// A file that no longer exists counts as deleted, so only
										// a failed delete of an existing file keeps the entry.
										if (f.exists() && !f.delete()) {
											Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
											return;
										}
										// The entry is removed once its file is deleted or already gone.
										mList.remove(iIdx);
										mHandler.sendEmptyMessage(0);
									}else {
										Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
									}
								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.setCancelable(true).show();
				return true;
			}
		});
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
		AdView adView = new AdView(this,AdSize.BANNER,"YOUR_AD_UNIT_ID");
		mAdView = adView;
		adLayout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		
		
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private int getSize() {
		return mList != null ? mList.size() : 0;
	}

	/**
	 * Out-of-range indexes or a null list yield null rather than throwing, which getView relies
	 * on.
	 */
	private String getElement(int index) {
		return mList != null && index >= 0 && index < mList.size() ? mList
				.get(index) : null;
	}

	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			// listFiles returns null when the path is not a readable directory, hence the null
			// check before sorting.
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return filename.toLowerCase().endsWith(".jpg")
							|| filename.toLowerCase().endsWith(".jpeg");
				}
			});
			if (fSubFiles != null) {
				Arrays.sort(fSubFiles,new sortByTime());
				for (File file : fSubFiles) {
					list.add(file.getAbsolutePath());
				}
			}
		}
		return list;
	}
	
	// Newest files first
	private class sortByTime implements Comparator<File>
	{
		@Override
		public int compare(File f1, File f2) {
			// Comparing the sign of the long difference avoids overflow that casting it to int
			// could cause. If f2 is newer, diff is positive and f1 sorts after f2, putting newer
			// files first.
			long diff = f2.lastModified() - f1.lastModified();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	}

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
			// Positions double as ids because the list has no stable keys.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views carry their ViewHolder in the tag, so findViewById runs only when a
			// cell is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(
						R.layout.wp_grid_item, null);
				holder.iv = (ImageView)convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			String strImgFile = getElement(position);
			if (strImgFile != null) {
				Log.i(TAG, "img=" + strImgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so
				// the sample size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
				// Downsample larger images for the thumbnail
				if (imgWidth >200) {
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				} else {
					options.inSampleSize = 1;
				}
				// Must be reset, or the second decode would again return no bitmap.
				options.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}
			return convertView;
		}
	}
	
	private final class ViewHolder {
		public ImageView iv;
	}
	
	@Override
	protected synchronized void onResume() {
		super.onResume();
		// The first resume follows onCreate, which has just loaded the list, so only later resumes
		// rescan the folder.
		if (bFirst) {
			bFirst = false;
		}else {
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before super.onDestroy and the field cleared so it is not used
		// again.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
}
