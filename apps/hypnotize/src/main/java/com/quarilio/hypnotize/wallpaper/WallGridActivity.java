/*
 * Shows the JPEG files of a local wallpaper directory as a grid of downsampled thumbnails, newest
 * first. onCreate loads the path list through getAllImgs and binds GridAdapter. A tap opens
 * WallImgActivity with the whole list and the tapped position; a long press offers to delete the
 * file. mList is the shared state: the adapter reads it through getSize and getElement, deletion
 * removes from it, and onResume replaces it. Each of these changes is followed by message 0 to
 * mHandler, which refreshes the grid.
 */
package com.quarilio.hypnotize.wallpaper;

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
import com.quarilio.hypnotize.R;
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

	/**
	 * Lets the first onResume skip reloading, since onCreate has just built the list; every later
	 * resume rescans the directory.
	 */
	private boolean bFirst = true;
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;

	/**
	 * Message 0 is the only code handled; it makes the adapter redraw the grid from the current
	 * mList.
	 */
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

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				// Positions outside the list show an error toast instead of starting the viewer.
				if (position >= 0 && position < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", position);
					// The cast holds because mList is only ever assigned ArrayList instances, from
					// its initializer or from getAllImgs.
					intent.putExtra("img_list", (ArrayList<String>) mList);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// The path is captured rather than the position. On confirmation, indexOf finds
				// the entry's current index even if onResume reloaded mList meanwhile. A path no
				// longer in the list gives -1, which takes the error branch.
				final String strSel = getElement(position);
				new AlertDialog.Builder(WallGridActivity.this)
						.setTitle(R.string.title_warning)
						.setMessage(R.string.msg_del)
						.setPositiveButton(R.string.btn_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {
											int iIdx = mList.indexOf(strSel);
											if (iIdx >= 0
													&& iIdx < mList.size()) {
												String strImgFile = mList
														.get(iIdx);
												File f = new File(strImgFile);
												// A file that exists but cannot be deleted keeps its
												// entry and shows an error; a file already missing
												// falls through to removal.
												if (f.exists() && !f.delete()) {
													Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
													return;
												}

												// The entry is removed once its file is deleted or already gone.
												mList.remove(iIdx);
												mHandler.sendEmptyMessage(0);
											} else {
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.del_error),
														Toast.LENGTH_SHORT)
														.show();

											}
										} catch (Exception e) {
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

				// Returning true consumes the long press, so the item click handler does not also
				// fire.
				return true;
			}
		});

		// create the ad layout and add the ad to it
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		mAdView = adView;
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());

		Animation grow_from_top = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(grow_from_top);

	}

	/**
	 * getSize and getElement both tolerate a null list; getElement returns null for any index out
	 * of range.
	 */
	private int getSize() {
		return null != mList ? mList.size() : 0;
	}

	private String getElement(int index) {
		return null != mList && index >= 0 && index < mList.size() ? mList
				.get(index) : null;
	}

	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		// A missing directory yields an empty list, so the grid simply shows nothing.
		if (fDir.exists()) {
			File fSubFiles[] = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return (filename.toLowerCase().endsWith(".jpg") || filename
							.toLowerCase().endsWith(".jpeg"));
				}
			});

			// listFiles returns null when the path is not a readable directory
			if (fSubFiles != null) {
				Arrays.sort(fSubFiles, new sortByTime());

				for (File file : fSubFiles) {
					list.add(file.getAbsolutePath());
				}
			}
		}

		return list;
	}

	// newest files first
	private class sortByTime implements Comparator<File> {
		public int compare(File file1, File file2) {
			// Arguments are swapped for descending order: with times 100 and 200, compare(f100,
			// f200) returns 1, so the file modified at 200 sorts first.
			return Long.compare(file2.lastModified(), file1.lastModified());
		}
	}

	private class GridAdapter extends BaseAdapter {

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

		/**
		 * Recycled views keep their ViewHolder in the tag, so findViewById runs only when a cell
		 * is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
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
			if (null != strImgFile) {
				Log.i(TAG, "img=" + strImgFile);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This first decode only fills outWidth and outHeight, without allocating pixels,
				// so the sample size can be chosen before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, opts);
				int imgWidth = opts.outWidth; // 获取图片的宽度
				Log.i(TAG, "imgw=" + opts.outWidth);
				Log.i(TAG, "imgh=" + opts.outHeight);

				// downsample wide images for the thumbnail
				if (imgWidth <= 200) {
					opts.inSampleSize = 1;
				} else {
					// Widths over 200 start at a factor of 4 and double while the scaled width
					// still exceeds 200. For example, width 1600 gives 400, then 200 at factor 8,
					// where the loop stops. Width 300 stays at factor 4, giving 75.
					opts.inSampleSize = 4;
					while (imgWidth / opts.inSampleSize > 200)
						opts.inSampleSize *= 2;
				}
				opts.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, opts);
				holder.iv.setImageBitmap(bmp);

			}

			return convertView;
		}
	}

	private final class ViewHolder {
		public ImageView iv;
	}

	/**
	 * Runs on return from other screens, such as WallImgActivity, so the grid picks up files added
	 * or removed while this activity was in the background.
	 */
	protected synchronized void onResume() {
		super.onResume();
		if (bFirst) {
			bFirst = false;
		} else {
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}

	}

	@Override
	protected void onDestroy() {
		// The ad view is released before the superclass teardown and cleared, so a second call
		// does nothing.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
}
