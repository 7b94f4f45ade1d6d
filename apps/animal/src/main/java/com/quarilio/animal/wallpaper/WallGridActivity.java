/*
 * Builds a grid of thumbnails for the .jpg and .jpeg files in one directory, newest first, and
 * keeps their absolute paths in mList, which the adapter, the click handlers and onResume all
 * share. A tap opens WallImgActivity with the tapped position and the whole path list. A long
 * press asks for confirmation, then deletes the file and its entry and posts message 0 to mHandler
 * so the grid redraws. Each onResume after the first rescans the directory. An ad banner is
 * created in onCreate and released in onDestroy.
 */
package com.quarilio.animal.wallpaper;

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
import com.quarilio.animal.R;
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
     * Stays true until the first onResume, so that call skips the rescan onCreate has just done.
     */
    private boolean bFirst = true;
    
    /**
     * Replaced as a whole in onResume; readers go through getSize and getElement rather than
     * keeping their own copy.
     */
    private List<String> mList = new ArrayList<String>();
    private AdView mAdView;
    
    /**
     * Built on the thread that constructs the activity, so messages run there. Only what == 0 does
     * anything, refreshing the grid from the current mList.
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
        
        mGridView = (GridView)findViewById(R.id.grid);
        mList = getAllImgs(DefUtils.strWallLocal);
        Log.i(TAG, "size="+mList.size());
        
        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    final int iPos, long id) {
                if (iPos>=0 && iPos<mList.size()) {
                    Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
                    intent.putExtra("img_pos", iPos);
                    // The cast holds because mList is only ever assigned lists built by
                    // getAllImgs, which are ArrayList instances.
                    intent.putExtra("img_list", (ArrayList<String>)mList);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT).show();
                }
            }
        }); 
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView,
                    View view, final int iPos, long id) {
                // The path, not the position, is captured. When the dialog is confirmed it is
                // looked up again, so a rescan in between still finds the right entry or reports
                // an error if it is gone.
                final String strSel = getElement(iPos);
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(WallGridActivity.this)
                                                    .setTitle(R.string.title_warning)
                                                    .setMessage(R.string.msg_del);
                
                dialog.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // indexOf returns -1 when strSel is null or no longer in the list,
                            // which leads to the error toast below.
                            int iIdx = mList.indexOf(strSel);
                            if (iIdx>=0 && iIdx<mList.size()) {
                                String strImgFile = mList.get(iIdx);
                                File f = new File(strImgFile);
                                // The file is removed from disk before its entry leaves the list;
                                // if delete fails, the entry stays.
                                if (f.exists() && !f.delete()) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                
                                // Runs only after the file is gone or was already missing, so the
                                // list never drops a path that still exists on disk.
                                mList.remove(iIdx);
                                
                                mHandler.sendEmptyMessage(0);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(true)
                .show();
                // Returning true consumes the long press, so no tap event follows it.
                return true;
            }
        });
        
        // Create the adView
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout);
        // The banner goes into the adlayout container and starts loading at once. mAdView keeps it
        // so onDestroy can release it.
        AdView adv = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        mAdView = adv;
        adLayout.addView(adv);
        adv.loadAd(new AdRequest());
        
        // Set animation...
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        mGridView.startAnimation(animation);
    }
    
    
    private int getSize() {
        // Returns 0 when the list is null, so the adapter can report an empty grid.
        return mList!=null ? mList.size() : 0;
    }
    
    
    private String getElement(int index) {
        // Returns null for any index outside the list instead of throwing.
        return (mList!=null && index>=0 && index<mList.size()) ? mList.get(index) : null;
    }
    
    /**
     * Returns an empty list when the directory is missing or unreadable. Otherwise it returns
     * absolute paths ordered by sortByTime.
     */
    private ArrayList<String> getAllImgs(String strDir) {
        Log.i(TAG, "strDir="+strDir);
        ArrayList<String> list = new ArrayList<String>();
        File fDir = new File(strDir);
        if (fDir.exists()) {
            File[] fSubFiles = fDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    // Matches the .jpg or .jpeg suffix, ignoring case.
                    return (filename.toLowerCase().endsWith(".jpg")||filename.toLowerCase().endsWith(".jpeg"));
                }
            });
            // listFiles returns null if the directory cannot be read
            if (fSubFiles == null) {
                return list;
            }
          
            Arrays.sort(fSubFiles, new sortByTime());
           
            for (File file : fSubFiles) {
              list.add(file.getAbsolutePath());
            }
        }
        
        return list;
    }
    
    
    /**
     * Reads through getSize and getElement, so after onResume replaces mList a
     * notifyDataSetChanged is enough to show the new contents.
     */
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
            // The position serves as the id, so ids are not stable across deletions or rescans.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view already carries its ViewHolder as its tag, which avoids another
            // findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(WallGridActivity.this).inflate(R.layout.wp_grid_item, null);
                holder.iv = (ImageView)convertView.findViewById(R.id.grid_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            String strImgFile = getElement(position);
            if (strImgFile != null) {
                Log.i(TAG, "img="+strImgFile);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and
                // allocates no pixels.
                BitmapFactory.decodeFile(strImgFile, options);
                
                int imgWidth = options.outWidth;
                Log.i(TAG, "imgw="+options.outWidth);
                Log.i(TAG, "imgh="+options.outHeight);
                // Images up to 200 pixels wide decode at full size; wider ones decode at a quarter
                // of each side or less, until the width is at most 200, e.g. 800x600 becomes 200x150.
                // If the bounds pass fails, outWidth is -1, which takes the full-size branch.
                if (imgWidth<=200) {
                    options.inSampleSize = 1;
                } else {
                    options.inSampleSize = 4;
                    // Keeps doubling while the scaled width is still over 200. For example, 1920
                    // wide goes 4 (480), 8 (240), 16 (120) and stops at 16; 400 wide stays at 4
                    // (100).
                    while (imgWidth / options.inSampleSize > 200)
                        options.inSampleSize *= 2;
                }
                
                // Has to be cleared, or the second decode would again return only the bounds.
                options.inJustDecodeBounds = false;
                // decodeFile returns null when the file cannot be decoded, and
                // setImageBitmap(null) then leaves the cell empty.
                Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);
                holder.iv.setImageBitmap(bmp);
            }
            
            return convertView;
        }
        
    }
    
    /**
     * Caches the cell's ImageView on the recycled view through setTag.
     */
    private final class ViewHolder {
        public ImageView iv;
    }
    

    @Override
    protected synchronized void onResume() {
        super.onResume();
        if (bFirst) {
            bFirst = false;
        } else {
            // Picks up files added or removed while another screen was in front, then posts the
            // refresh through the handler.
            mList = getAllImgs(DefUtils.strWallLocal);
            mHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down, and clears the reference so it is
        // not destroyed twice.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }


    private class sortByTime implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            long t1 = f1.lastModified();
            long t2 = f2.lastModified();
            // Orders newest first. For t1=100 and t2=200 it returns 1, so f2 sorts before f1. It
            // compares rather than subtracts, so the long values cannot overflow an int result.
            return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
        }
    }
    
}
