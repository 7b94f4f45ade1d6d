/*
 * Keeps a list of strings in one file as a run of <key>value</key> elements with no root element,
 * where key is the tag passed to the constructor. Each read parses the whole file with a regex,
 * and each change rewrites the whole file, so add and delete both read the list first and then
 * write it back. Values come back trimmed, with spaces turned into %20, and delete writes back
 * those changed forms.
 */
package com.quarilio.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过xml记录相关键值对的文件的管理类
 */
public class BookMarkUtil {
  private static final String TAG = "BookMarkUtil";

  /**
   * xml的文件名称
   */
  String strFilePath = "";

  /**
   * 需要记录键值的名称标签
   */
  String strKey = "";

  /**
   * strFilePath must contain a '/', because the parent folder is cut off at the last one and
   * created if missing. With no '/', substring throws.
   */
  public BookMarkUtil(String strFilePath, String strKey) {
    this.strFilePath = strFilePath;
    String strFoldPath = strFilePath.substring(0, strFilePath.lastIndexOf("/"));
    FileUtil.folderExistOrCreate(strFoldPath);
    this.strKey = strKey;
  }

  /**
   * 在文件中增加键值信息，如果该信息已经存在，则不再添加
   * 
   * @param strContent
   * @return
   */
  public Boolean add(String strContent) {
    Boolean b;
    if (keyExist(strContent)) {
      b = false;
    } else {
      // A missing or unreadable file gives an empty string, so the first add writes a file that
      // holds just one element.
      String strFileContent = getFileContentAll(strFilePath);
      // For tag mark and content x, this appends <mark>x</mark>.
      strFileContent += "<" + strKey + ">" + strContent + "</" + strKey + ">";
      Log.i(TAG, "-----------strFileContent =" + strFileContent);
      Log.i(TAG, "-------------strFilePath =" + strFilePath);
      b = buildXml(strFilePath, strFileContent);
    }
    return b;
  }

  /**
   * 删除键所对应的键值对内容
   * 
   * @param strContent
   */
  public void delete(String strContent) {
    // Every entry equal to strContent is dropped. The file is rewritten only when at least one was
    // found, so deleting an absent value leaves it untouched.
    List<String> list = getElementList();
    String strFileContent = "";
    Boolean bDelete = false;
    for (int i = 0; i < list.size(); i++) {
      String strKeyTmp = list.get(i);
      if (!strKeyTmp.equals(strContent)) {
        strFileContent += "<" + strKey + ">" + strKeyTmp + "</" + strKey + ">";
      } else {
        bDelete = true;
      }
    }
    if (bDelete) {
      buildXml(strFilePath, strFileContent);
    }
  }

  /**
   * 删除指定位置的键值对内容
   * 
   * @param iPos
   */
  public void delete(int iPos) {
    // A negative or too large iPos matches no index, so nothing is rewritten. With three entries,
    // delete(1) keeps entries 0 and 2.
    List<String> list = getElementList();
    String strFileContent = "";
    Boolean bDelete = false;
    for (int i = 0; i < list.size(); i++) {
      String strKeyTmp = list.get(i);
      if (i != iPos) {
        strFileContent += "<" + strKey + ">" + strKeyTmp + "</" + strKey + ">";
      } else {
        bDelete = true;
      }
    }
    if (bDelete) {
      buildXml(strFilePath, strFileContent);
    }
  }

  /**
   * 获取所有对应键值构成的列表
   * 
   * @return
   */
  public List<String> getElementList() {
    Log.i(TAG, "getElementList");
    return getElementListByName(strFilePath, strKey);
  }

  /**
   * 检测键是否存在
   * 
   * @param strKey
   * @return
   */
  private Boolean keyExist(String strKey) {
    Log.i(TAG, "keyExist  strKey =" + strKey);
    Boolean b;
    List<String> list = getElementList();
    Log.i(TAG, "keyExist1  strKey =" + strKey);
    for (int i = 0; i < list.size(); i++) {
      String strKeyTmp = list.get(i);
      if (strKeyTmp.equals(strKey)) {
        b = true;
        return b;
      }
    }
    b = false;
    return b;
  }

  /**
   * Returns false on any write failure; add returns the result, while the delete methods ignore
   * it, so a failed write there goes unnoticed.
   */
  private boolean buildXml(String xmlPath, String xml) {
    boolean result = true;
    String filePath = xmlPath;
    try {
      filePath = filePath.toString();
      File myFilePath = new File(filePath);
      if (!myFilePath.exists()) {
        myFilePath.createNewFile();
      }
      // The PrintWriter overwrites the whole file. The line break that println adds is dropped
      // again when getFileContent reads lines.
      PrintWriter myFile = new PrintWriter(myFilePath,"UTF-8");
      myFile.println(xml);
      myFile.close();
    } catch (Exception e) {
      result = false;
    }
    return result;
  }

  private String getFileContentAll(String filePathAndName) {
    Log.i(TAG, "getFileContentAll  filePathAndName =" + filePathAndName);
    String s;
    if (!FileUtil.fileExist(filePathAndName)) {
      s = "";
    } else {
      try {
        s = getFileContent(filePathAndName);
      } catch (IOException e) {
        e.printStackTrace();
        s = "";
      }
    }
    return s;
  }

  /**
   * Lines are joined without separators, so all entries end up on one line for the regex. If
   * opening or reading the file fails, the IOException is passed on to the caller.
   */
  private String getFileContent(String filePathAndName) throws IOException {
    FileInputStream fis = null;
    InputStreamReader isr = null;
    BufferedReader br = null;
    StringBuffer sb = new StringBuffer("");
    try {
      fis = new FileInputStream(filePathAndName);
      isr = new InputStreamReader(fis, "UTF-8");
      br = new BufferedReader(isr);
      String data = "";
      while ((data = br.readLine()) != null) {
        sb.append(data);
      }
      return sb.toString();
    } finally {
      if (br != null) {
        br.close();
      }
      if (isr != null) {
        isr.close();
      }
      if (fis != null) {
        fis.close();
      }
    }
  }

  private List<String> getElementList(String content, String rootName) {
    // The reluctant .*? makes each pair of tags match on its own, so <a>x</a><a>y</a> yields x and
    // y rather than one match spanning both. The tag name goes into the pattern unescaped, so
    // regex metacharacters in it take effect.
    String patt = "<" + rootName + ">(.*?)</" + rootName + ">";
    List<String> list = new ArrayList<String>();
    Pattern p = Pattern.compile(patt);
    Matcher m = p.matcher(content);
    while (m.find()) {
      list.add(m.group(1).trim().replaceAll(" ", "%20"));
    }
    return list;
  }

  private List<String> getElementListByName(String fileName, String rootName) {
    List<String> list = new ArrayList<String>();
    if (FileUtil.fileExist(fileName)) {
      String strContent;
      try {
        strContent = getFileContent(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        // An unreadable file is deleted and treated as empty, so the next add starts a new one.
        FileUtil.delFile(fileName);
        return list;
      }
      list = getElementList(strContent, rootName);
    }
    return list;
  }
}
