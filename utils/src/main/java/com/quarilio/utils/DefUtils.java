/*
 * Builds the app's folder layout under a storage root and keeps the resulting paths in static
 * fields. It also offers small helpers for the version name, folder creation, and size and time
 * text. buildAppPaths must run before the path fields or isInRingFolder are used, because the
 * fields are null until then.
 */
package com.quarilio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class DefUtils {
    public static String strPackageRoot;
    public static String strRingDownload;
    public static String strWallDownload;
    public static String strRingPath;
    public static String strWallPath;
    public static String strWallTemp;
    public static String strAppRoot;
    public static String strRingTemp;
    public static String strWallLocal;


    public static final String dbname = "quarilio.db";

    /** True when file lies inside strRingPath, once both paths are made canonical. */
    public static boolean isInRingFolder(File file) {
        // Both paths are made canonical so that .. parts and links are resolved before comparing.
        // The separator is added back because getCanonicalPath drops the trailing one; without it,
        // a file under a sibling folder such as ring2 would also match the ring prefix. An
        // IOException counts as not inside.
        try {
            String base = new File(strRingPath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getRootDir() {
        // Falls back to the system root directory and switches to external storage only when it is
        // mounted read-write.
        String strRoot = Environment.getRootDirectory().getAbsolutePath();
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            strRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        return strRoot;
    }

    public static void buildAppPaths(Context c) {

        String root = getRootDir();
        // Avoids a doubled separator when the root is the filesystem root.
        if (root.equalsIgnoreCase(File.separator)) {
            strAppRoot = root + "smartwallring" + File.separator;
        } else {
            strAppRoot = getRootDir() + File.separator + "smartwallring"
                    + File.separator;
        }
        mkDirs(strAppRoot);

        // Layout is smartwallring/<package>/ring and wall, each with Temp and Download subfolders;
        // every path ends with a separator.
        strPackageRoot = strAppRoot + c.getPackageName() + File.separator;
        strRingPath = strPackageRoot + "ring"+File.separator;
        strWallPath = strPackageRoot  + "wall"+File.separator;
        strRingTemp = strRingPath  + "Temp"+File.separator;
        strWallTemp = strWallPath  + "Temp"+File.separator;

        strRingDownload = strRingPath  + "Download"+File.separator;
        strWallDownload = strWallPath  + "Download"+File.separator;
        mkDirs(strPackageRoot);
        mkDirs(strRingPath);
        mkDirs(strWallPath);
        mkDirs(strRingTemp);
        mkDirs(strWallTemp);
        mkDirs(strRingDownload);
        mkDirs(strWallDownload);

    }

    public static String getAppVersion(Context c) {
        String versionName = "";
        try {
            PackageManager pm = c.getPackageManager();
            // 该方法用于获得应用在AndroidManifest.xml文件里所描述的信息
            PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
            // 获得软件的版本信息
            versionName = pi.versionName;// 获得应用的版本号,对应AndroidManifest.xml的<versionName>属性值
            // A missing or empty version name yields an empty string, and so does a lookup
            // failure.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 检测一个目录是否存在，不存在，则创建该目录，该目录可以创建多级目录
     *
     * @param strFile
     */
    public static boolean mkDirs(String strFile) {
        // Returns true when anything already exists at the path; otherwise it returns the result
        // of mkdirs, which also creates missing parents.
        boolean b = true;
        File f = new File(strFile);
        if (!f.exists()) {
            b = f.mkdirs();
        }
        return b;
    }

    public static String FormatFileSize(long fileSizeInByte) {
        String s;
        long iSize = fileSizeInByte;
        DecimalFormat formatter = new DecimalFormat("0.00");
        // KB values are cut by integer division, so 1536 gives 1KB, while MB and GB keep two
        // decimals: 1572864 gives 1.50MB.
        if (iSize < 1024) {
            s = iSize + "B";
        } else if (iSize < 1024 * 1024) {
            iSize /= 1024;
            s = iSize + "KB";
        } else if (iSize < 1024 * 1024 * 1024) {
            double fSpeed = (double) iSize / (1024 * 1024);
            s = formatter.format(fSpeed) + "MB";
        } else {
            double fSpeed = (double) iSize / (1024 * 1024 * 1024);
            s = formatter.format(fSpeed) + "GB";
        }
        return s;
    }

    public static String FormatTime(int time) {
        // Converts milliseconds to mm:ss. Minutes wrap at 60, so 3725000 ms gives 62 minutes 5
        // seconds and prints 02:05.
        int i = time / 1000;
        int minute = i / 60;
        int second = i % 60;
        minute %= 60;
        return String.format("%02d:%02d", minute, second);
    }

}
