/*
 * Shows the JPEG files from a local wallpaper directory as a grid, newest first, and lets the user
 * open one in WallImgActivity or delete it with a long press. getAllImgs builds the path list kept
 * in mList, and GridAdapter reads it only through getSize and getElement. After a delete or a
 * reload, message 0 to mHandler makes the adapter redraw. The list is reloaded on every resume
 * except the first, because onCreate has already loaded it. A banner ad is added only when
 * SplashActivity.mAdsList has at least three entries.
 */
package com.quarilio.hotSexy.wallpaper;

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
import com.quarilio.hotSexy.R;
import com.quarilio.hotSexy.SplashActivity;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {
	private static final String TAG = "WallGridActivity";

	/**
	 * Stays true only until the first onResume, so that resume skips a second directory scan right
	 * after onCreate.
	 */
	private boolean bFirst = true;

	private GridView mGridView;
	private GridAdapter mAdapter;
	private List<String> mList;
	private AdView mAdView;
	{
		// Gives mList an empty non-null list until onCreate replaces it with the scanned one.
		mList = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.wp_grid);

		mGridView = (GridView) findViewById(R.id.grid);

		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());
		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int iPos, long lPos) {

				if (iPos >= 0 && iPos < mList.size()) {
					Intent intent = new Intent(WallGridActivity.this,
							WallImgActivity.class);
					intent.putExtra("img_pos", iPos);
					// The cast holds because getAllImgs returns an ArrayList; the whole path list
					// goes along with the index of the tapped item.
					intent.putExtra("img_list", (ArrayList<String>) mList);
					startActivity(intent);
				} else {
					android.widget.Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error),
							android.widget.Toast.LENGTH_SHORT).show();
				}
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v,
					final int iPos, long lPos) {
					// Captures the path rather than the position, and confirmation searches for it
					// again by value. A reload or removal in between cannot delete the wrong file;
					// if the path is gone, indexOf gives -1 and the error toast shows.
					final String strSel = getElement(iPos);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							WallGridActivity.this)
							.setTitle(R.string.title_warning).setMessage(
									R.string.msg_del);

					builder.setPositiveButton(R.string.btn_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									try {
										int iIdx = mList.indexOf(strSel);
										if (iIdx >= 0 && iIdx < mList.size()) {
											final String strImgFile = mList
													.get(iIdx);

											File f = new File(strImgFile);
											// A file that is already missing still has its entry
											// removed. Only a failed delete of an existing file
											// keeps the entry and stops.
											if (f.exists() && !f.delete()) {
												Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
												return;
											}

											mList.remove(iIdx);

											mHandler.sendEmptyMessage(0);
										} else {
											android.widget.Toast
													.makeText(
															getApplicationContext(),
															getString(R.string.del_error),
															android.widget.Toast.LENGTH_SHORT)
													.show();
										}
									} catch (Exception e) {
										// Any exception is only logged, so the dialog closes
										// without a toast and the grid is left unchanged.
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

					builder.setCancelable(true);
					builder.show();

				// Returning true consumes the long press, so the item click listener does not also
				// open the image.
				return true;
			}
		});
		
		// Index 2 selects the third ad unit id. With fewer entries no ad is made, and mAdView
		// stays null, which onDestroy checks.
		int iIndex = 2;
		if (SplashActivity.mAdsList.size()>iIndex) {
			String sAds = SplashActivity.mAdsList.get(iIndex);
			AdView adView = new AdView(this, AdSize.BANNER, sAds);
			mAdView = adView;
			LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
			layout.addView(adView);
			adView.loadAd(new AdRequest());
		}

		Animation animation = AnimationUtils
				.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private int getSize() {
		// Returns 0 for a null list, so the adapter shows an empty grid instead of throwing.
		return mList != null ? mList.size() : 0;
	}

	private String getElement(int index) {
		// Returns null for an index outside 0..size-1, which getView and the delete dialog both
		// rely on.
		return (mList != null && index >= 0 && index < mList.size()) ? mList
				.get(index) : null;
	}

	private final class ViewHolder {
		public ImageView iv;
	}

	// Newest files first
	private class sortByTime implements Comparator<File> {
		public int compare(File f1, File f2) {
			// Swapping the arguments sorts descending: a file modified at 2000 ms comes before one
			// at 1000 ms.
			return Long.compare(f2.lastModified(), f1.lastModified());
		}
	}

	private ArrayList<String> getAllImgs(String strDir) {
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();

		File fDir = new File(strDir);
		// A missing directory, or listFiles returning null, gives an empty list rather than null.
		if (fDir.exists()) {
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					// Matches the .jpg or .jpeg suffix, ignoring case.
					return filename.toLowerCase().endsWith(".jpg")
							|| filename.toLowerCase().endsWith(".jpeg");
				}
			});

			if (fSubFiles != null) {
				Arrays.sort(fSubFiles, new sortByTime());

				for (File file : fSubFiles) {
					list.add(file.getAbsolutePath());
				}
			}
		}

		return list;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 0 is handled; any other code is ignored.
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	protected synchronized void onResume() {
		super.onResume();

		if (bFirst) {
			bFirst = false;
		} else {
			// Replaces the list with a fresh scan, picking up files added or deleted while another
			// activity was in front.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			// Releases the ad view before the activity is torn down; nulling it stops a second
			// destroy.
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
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
			// The id is just the position, so ids shift after a delete.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses recycled cells, with the ViewHolder tag sparing a findViewById call for each
			// row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this)
						.inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String strImgFile = getElement(position);
			// For a null path the recycled cell keeps whatever bitmap it showed before.
			if (strImgFile != null) {

				Log.i(TAG, "img=" + strImgFile);

				// 载入一个图片
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the image size into options, without allocating pixel memory.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);

				final int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);

				// Images wider than 200 pixels are decoded at a quarter of each side or less,
				// until the width is at most 200, e.g. 800x1200 becomes 200x300. If the bounds
				// decode fails, outWidth is -1 and the sample size stays 1.
				if (imgWidth <= 200) {
					options.inSampleSize = 1;
				} else {
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}

				options.inJustDecodeBounds = false;
				// Decodes with the chosen sample size. A null result from an unreadable file
				// clears the ImageView.
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
				holder.iv.setImageBitmap(bmp);
			}

			return convertView;
		}
	}
}
