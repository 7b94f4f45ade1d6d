/*
 * Shows the .jpg and .jpeg files of a local wallpaper folder as a grid of thumbnails, newest
 * first, with a banner ad below. onCreate builds the path list once, and each later onResume
 * builds it again. The adapter reads the list through getSize and getElement. Each change reaches
 * the grid by posting message 0 to the handler, which calls notifyDataSetChanged. A tap opens
 * WallImgActivity with the position and the whole list; a long press asks for confirmation, then
 * deletes the file and drops its path.
 */
package com.quarilio.racing.wallpaper;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.racing.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {

	private static final String TAG = "WallGridActivity";
	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Lets the first onResume skip the rescan, since onCreate has just done it.
	 */
	private boolean bFirst = true;
	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;

	/**
	 * Message 0 is the only code acted on; it makes the grid read mList again through the adapter.
	 */
	private Handler mHandler = new Handler() {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wp_grid);

		mGridView = (GridView) findViewById(R.id.grid);

		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());

		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < 0 || position >= mList.size()) {
					Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
				intent.putExtra("img_pos", position);
				// The cast holds because mList is always an ArrayList: its initial value and every
				// result of getAllImgs are ArrayLists.
				intent.putExtra("img_list", (ArrayList<String>) mList);
				startActivity(intent);
			}
		});

		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// Keeps the path, not the position. If onResume rebuilds the list while the dialog
				// is open, indexOf still finds the right entry, or returns -1 once it is gone.
				final String strSel = getElement(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this).setTitle(R.string.title_warning).setMessage(R.string.msg_del);
				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							int iIdx = mList.indexOf(strSel);
							if (iIdx < 0 || iIdx >= mList.size()) {
								Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
								return;
							}
							String strImgFile = mList.get(iIdx);
							File f = new File(strImgFile);
							if (f.exists() && !f.delete()) {
								Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
								return;
							}
							// The entry is removed once its file is deleted or already gone.
							mList.remove(iIdx);
							// Refreshes through the handler, the same path onResume uses.
							mHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
				// Returning true consumes the long press, so onItemClick does not also fire for
				// it.
				return true;
			}

		});
		/*********************ad***********************/
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adlayout);
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Kept in a field only so onDestroy can release it.
		mAdView = adView;
		adLayout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		/*********************animation***********************/
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private int getSize() {
		// Gives 0 when there is no list, so the adapter shows an empty grid.
		return mList != null ? mList.size() : 0;
	}

	private String getElement(int i) {
		// Returns null for any index outside the list; getView then leaves the cell's image
		// unchanged.
		return (mList != null && i >= 0 && i < mList.size()) ? mList.get(i) : null;
	}

	/*********************get img path***********************/
	private ArrayList<String> getAllImgs(String strDir) {

		// Returns an empty list when the folder does not exist, or when listFiles returns null
		// because it cannot list the path.
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"));
				}
			});
			if (fSubFiles != null) {
				// Sorts before building the paths, so the grid order and the list passed to
				// WallImgActivity are the same.
				Arrays.sort(fSubFiles, new sortByTime());
				for (File f : fSubFiles) {
					list.add(f.getAbsolutePath());
				}
			}
		}
		return list;

	}

	// From new to old
	private class sortByTime implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			// Sorts in descending order of time. If f1 was modified at 200 and f2 at 100, the
			// result is -1, so the newer f1 comes first. Equal times give 0.
			return t2 < t1 ? -1 : (t2 == t1 ? 0 : 1);
		}
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		/****************************Reload the list when coming back to this screen**************************/
		if (bFirst) {
			bFirst = false;
		} else {
			// Assigns a new list instead of changing the old one. The adapter reads mList on every
			// call, so it sees the new list once message 0 is handled.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			// Releases the ad view before the activity is torn down. Nulling the field makes a
			// second call do nothing.
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	/**
	 * Holds no data of its own. Each count and item is read from the activity's mList at call
	 * time.
	 */
	private class GridAdapter extends BaseAdapter {
		public GridAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return getSize();
		}

		@Override
		public Object getItem(int i) {
			return getElement(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new cell is inflated only when none is recycled. Its ImageView is looked up once
			// and stored in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
				viewHolder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = getElement(position);

			if (strImgFile != null) {
				Log.i(TAG, "img=" + strImgFile);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass only reads the image size into outWidth and outHeight; no pixels are
				// decoded.
				BitmapFactory.decodeFile(strImgFile, options);

				int imgW = options.outWidth;

				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);

				// Images wider than 200 px are decoded at a quarter of each side or less, until
				// the width is at most 200: a 1080-wide image becomes 135 wide. Narrower images decode
				// at full size.
				if (imgW <= 200) {
					options.inSampleSize = 1;
				} else {
					// Starts at 4, so even a 201-wide image shrinks to a quarter: 201 / 4 gives 50
					// px.
					options.inSampleSize = 4;
					while (imgW / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}

				// The second pass decodes the pixels with the chosen inSampleSize.
				options.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeFile(strImgFile, options);
				viewHolder.iv.setImageBitmap(bm);
			}

			return convertView;
		}
	}

	/**
	 * Caches a cell's ImageView so a recycled cell needs no new findViewById.
	 */
	private final class ViewHolder {
		public ImageView iv;
	}
}
