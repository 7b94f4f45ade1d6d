/*
 * Runs in its own thread to fetch one byte range of a URL into a local file, asking the server for
 * it with an HTTP Range header. The output stream opens in the constructor and stays open across
 * retries. startPos advances as bytes are written, so a retry requests only what is left. Other
 * threads steer it through runStop and runIntercept and read progress from getPercent and isFlag.
 * flag turns false on setup failure, on stop, or when attempts run out.
 */
package com.quarilio.utils;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Download extends Thread {
  private static final String TAG = "Download";
  URL url;
  private FileOutputStream fsOutput;
  private String webURL;
  private String desFile;
  private String tmpFile;
  private int byteread = 0;
  private long bytesum = 0;
  private long downSize;
  private long startPos = -1;
  private long endPos = -1;
  private boolean flag = true;
  /**
   * Attempt counter: iRun starts at 1 and runControl adds 1 before each attempt, so attempts run
   * at iRun 2 through 10, nine in all, before flag turns false.
   */
  private int iRunTotle = 10;
  private int iRun = 1;
  private int timeout;
  // 3 是否拦截
  private volatile boolean intercept = false;
  // 4 是否停止
  private volatile boolean stop = false;
  // 5 文件序号
  private int index = 0;

  URLConnection conn = null;

  // 7 百分比
  private double percent;

  public Download(int index, long startPos, long endPos, String strWebURL,
      String strDesFile) {
    this.startPos = startPos;
    this.endPos = endPos;
    // Range ends are inclusive, so start 0 and end 999 give 1000 bytes.
    downSize = endPos - startPos + 1;
    this.index = index;
    desFile = new String(strDesFile);
    webURL = new String(strWebURL);
    Log.i(TAG, "webURL = " + webURL);
    initDownload(strWebURL);
  }

  public Download(int index, String strWebURL, String strDesFile) {
    this.index = index;
    desFile = new String(strDesFile);
    webURL = new String(strWebURL);
    initDownload(strWebURL);
    // The size comes from the content length, which is -1 when the server gives none. In that case
    // endPos is -2, the Range header is left open-ended, and completion is marked only at end of
    // stream.
    downSize = getFileSize(strWebURL);
    startPos = 0L;
    endPos = downSize-1;
  }

  public void run() {
    runControl();
    if (fsOutput != null) {
      try {
        fsOutput.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void runControl() {
    iRun += 1;
    if (iRun > iRunTotle)
      setFlag(false);
    else {
      runCont();
    }
  }

  private void initDownload(String strWebURL) {
    String strFoldTmp = desFile.substring(0, desFile.lastIndexOf("/"));
    if (!FileUtil.fileExist(strFoldTmp)) {
      try {
        FileUtil.createFolders(strFoldTmp);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    Log.i(TAG, "desFile=" + desFile);
    try {
      tmpFile = desFile;
      // Opening the stream truncates any existing file at desFile.
      fsOutput = new FileOutputStream(tmpFile);
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();
      setFlag(false);
    }
    try {
      url = new URL(strWebURL);
      conn = null;
      try {
        conn = url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
      } catch (SocketTimeoutException ste) {
        setFlag(false);
      } catch (IOException e) {
        e.printStackTrace();
        setFlag(false);
      }
    } catch (MalformedURLException e1) {
      e1.printStackTrace();
      setFlag(false);
    }
  }

  private int getFileSize(String strWebURL) {
    int fTmp = 0;
    try {
      // If the connection failed to open, conn is null; the exception is caught, flag turns false
      // and the size is 0.
      fTmp = conn.getContentLength();
    } catch (Exception e1) {
      e1.printStackTrace();
      setFlag(false);
    }
    return fTmp;
  }

  private void runCont() {
    try {
      try {
        conn = null;
        // A fresh connection is needed for each attempt because the Range header must be set
        // before the connection connects.
        conn = url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
      } catch (SocketTimeoutException ste) {
        runControl();
        return;
      }
      {
        // This block runs only after the connection was opened.
        NumberFormat formatter = new DecimalFormat("0");
        String strRange = "bytes=" + formatter.format(startPos) + "-"
            + (endPos < 0 ? "" : formatter.format(endPos));
        conn.setRequestProperty("Range", strRange);
        timeout = conn.getConnectTimeout();
        InputStream inStream = conn.getInputStream();
        byte[] buffer = new byte[1024];
        while ((byteread = inStream.read(buffer)) != -1) {
          if (stop) {
            // Setting iRun to the limit makes any further runControl call end without a new
            // attempt.
            iRun = iRunTotle;
            setFlag(false);
            break;
          } else if (intercept) {
            // Starts a new attempt from the current startPos, and the chunk just read is not
            // written. While intercept stays true, each new attempt breaks again at its first read
            // until attempts run out.
            runControl();
            break;
          }
          bytesum += byteread;
          // Progress counts every byte read and kept; bytes read before a stop or intercept
          // breaks out of the loop are not counted.
          if (bytesum == downSize) {
            if (!tmpFile.equals(desFile))
              FileUtil.fileRename(tmpFile, desFile);
            setPercent(100.00);
          } else if (downSize > 0) {
            // For example, 512 of 1024 bytes gives 50.0.
            setPercent((double) bytesum / downSize * 100);
          }
          fsOutput.write(buffer, 0, byteread);
          startPos += byteread;
        }
        inStream.close();
        if (downSize < 0 && byteread == -1)
          setPercent(100.00);
        if (stop) {
          conn = null;
          url = null;
        }
      }
    } catch (IOException e) {
      Log.i(TAG, "index = " + index + e.toString());
      runControl();
    }
  }

  public void runIntercept(boolean iFlag) {
    intercept = iFlag;
  }

  public void runStop(boolean iFlag) {
    stop = iFlag;

  }

  /**
   * Adds 0.5 and cuts the text at the decimal point, so 2.5 gives 3 and 2.4 gives 2.
   */
  public int getInt(double b) {
    // 取整
    String strb = "" + (b + 0.5);
    return Integer.parseInt(strb.substring(0, strb.indexOf('.')));

  }

  public double getPercent() {
    return percent;
  }

  public int getTimeOut() {
    return timeout;
  }

  public void setPercent(double percent) {
    this.percent = percent;
  }

  public boolean isFlag() {
    return flag;
  }

  public void setFlag(boolean flag) {
    this.flag = flag;
  }

  public long getStartPos() {
    return startPos;
  }

  public void setStartPos(int startPos) {
    this.startPos = startPos;
  }

  public long getEndPos() {
    return endPos;
  }

  public void setEndPos(int endPos) {
    this.endPos = endPos;
  }

  public long getBytesum() {
    return bytesum;
  }

}
