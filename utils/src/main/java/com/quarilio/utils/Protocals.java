/*
 * Fetches web resources over HTTP and builds album lists from an index file. The getWebContent and
 * downWebContent methods read a URL either as text or as raw bytes, and the byte-reading versions
 * also copy the body into a local file. getCategories maps a remote folder URL to a local folder
 * and reuses a cached index.xml if one exists, otherwise downloading it. It then passes the bytes
 * through XMEnDecrypt.XMDecryptString, decodes them as UTF-8 and hands the text to
 * AlbumReturn.parse, which turns each regex match into an Album.
 */
package com.quarilio.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Protocals {
	private final String TAG = "Protocals";
	
	/**
	 * Public, mutable and static; the one-argument getCategories uses it as the root prefix that
	 * getRelativePath strips off.
	 */
	public static String strHomeRootURL = "http://www.picture-host.example/wallpaper/";
	
	private static Protocals mProtocals = null;

	/**
	 * Lazily creates one shared instance, and locking on the class keeps two concurrent first
	 * calls from creating two. The public constructor still allows separate instances.
	 */
	public static Protocals getInstance()
	{
		synchronized(Protocals.class)
		{
			if(null == mProtocals)
				mProtocals = new Protocals();
		}
		return mProtocals;		
	}
	
	public Protocals() {
		
	}
	
	/**
	 * Uses a 3 s connect timeout and a 6 s read timeout. An empty URL, a null URL or any exception
	 * gives null, because the length check runs inside the try.
	 */
	private HttpResponse executePost(String strURL) {
		HttpResponse httpResponse = null;
    	try {    
    		if(strURL.length() > 0)
    		{    
    			//设置连接超时和 Socket 超时    	            
    			BasicHttpParams bhParams = new BasicHttpParams();    	            
    			HttpConnectionParams.setConnectionTimeout(bhParams, 3000);    	            
    			HttpConnectionParams.setSoTimeout(bhParams, 6000);    	    
    			DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
    			HttpPost httpPost = new HttpPost(strURL);
    			httpResponse = defaultClient.execute(httpPost);    		
    		} 
    	} catch (Exception e) {    
    	}    	
    	return httpResponse;		
	}
	
	/**
	 * Same as the other overload, but first attaches params as a UTF-8 form-encoded body.
	 */
	private HttpResponse executePost(String strURL, List params) {
		HttpResponse httpResponse = null;
    	try {    
    		if(strURL.length() > 0)
    		{    
    			//设置连接超时和 Socket 超时    	            
    			BasicHttpParams bhParams = new BasicHttpParams();    	            
    			HttpConnectionParams.setConnectionTimeout(bhParams, 3000);    	            
    			HttpConnectionParams.setSoTimeout(bhParams, 6000);    	    
    			DefaultHttpClient defaultClient = new DefaultHttpClient(bhParams);
    			HttpPost httpPost = new HttpPost(strURL);
    		
    			//添加参数    	            
    			UrlEncodedFormEntity httpentity = new UrlEncodedFormEntity(params,"utf-8");    	            
    			httpPost.setEntity(httpentity);    	            
    			//发出请求执行    	            
    			httpResponse = defaultClient.execute(httpPost); 	            
    		} 
    	} catch (Exception e) {    
    	}    	
    	return httpResponse;     	
	}

	/**
	 * Decodes the body as gb2312 and rejoins the lines with \r\n, so every line, including the
	 * last, ends with CRLF whatever the server sent. Returns null after logging any failure.
	 */
	public  String getWebContent(String strURL)
	{
		HttpURLConnection conn = null;
		try {
			StringBuffer html = new StringBuffer();
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			BufferedReader bReader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "gb2312"));
			String strTmp = null;
			while ((strTmp = bReader.readLine()) != null) {
				html.append(strTmp).append("\r\n");
			}
			bReader.close();	
			if(conn != null)conn.disconnect();
			return html.toString();
		} catch (Exception e) {
			Log.e(TAG, "getWebContent failed: " + strURL, e);
		}
		if(conn != null)conn.disconnect();
		return null;
	}

	/**
	 * Everything before the last '/' is the folder to create; a path with no '/' makes substring
	 * throw before any try. Returns the body as a String, or null when it is empty or the download
	 * fails, in which case the local file is deleted.
	 */
	public  String downWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}		
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// This is -1 when the server sends no length; the clamping below is then skipped and
			// the loop reads to end of stream.
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();  
			InputStream inStream = conn.getInputStream();   

			byte[] buffer = new byte[1024];   
			int byteread = 0;   
			int bytesum = 0;   
			while ((byteread = inStream.read(buffer)) != -1) {   
				// Trims the last read to the declared length: with downSize 2500 and bytesum 2048,
				// a 1024-byte read is cut to 452, bytesum reaches 2500 and the loop breaks.
				if(downSize >= 0 && byteread > downSize - bytesum)
				{
					byteread = downSize - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);
				bytesum += byteread;   
				if(fsOutput != null){
					// the local copy is stored encrypted
					fsOutput.write(XMEnDecrypt.XMEncryptString(buffer),0,byteread);    
				}else{
					Log.i(TAG, "fsOutput is null");
				}
				Log.i(TAG, "byteread ="+byteread);
				if(bytesum == downSize)break;
			}			
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();
			String strOut = null;
			byte[] fileBytes = fileBuffer.toByteArray();
			// An empty body yields null rather than an empty string.
			if(fileBytes.length > 0){
				// Decodes with the platform default charset.
				strOut = new String(fileBytes);
			}
			return strOut;
		} catch (Exception e) {
		}
		if(conn != null)conn.disconnect();
		// drop the partially written file
		try {
			fsOutput.close();
			FileUtil.delFile(strLocalPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same flow as downWebContent, but it writes the raw bytes unchanged to strLocalPath and
	 * returns the same bytes in memory. On failure it returns null after deleting the partial
	 * file.
	 */
	public  byte[] getWebContent(String strURL, String strLocalPath)
	{
		FileOutputStream fsOutput = null;
		String strLocalFold = strLocalPath.substring(0, strLocalPath.lastIndexOf("/"));
		
		try {
			FileUtil.createFolders(strLocalFold);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fsOutput = new FileOutputStream(strLocalPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}		
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			int downSize = conn.getContentLength();
			ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();  
			InputStream inStream = conn.getInputStream();   

			byte[] buffer = new byte[1024];   
			int byteread = 0;   
			int bytesum = 0;   
			while ((byteread = inStream.read(buffer)) != -1) {   
				if(downSize >= 0 && byteread > downSize - bytesum)
				{
					byteread = downSize - bytesum;
				}
				fileBuffer.write(buffer, 0, byteread);
				bytesum += byteread;   
				if(fsOutput != null){
					fsOutput.write(buffer,0,byteread);    
				}else{
					Log.i(TAG, "fsOutput is null");
				}
				Log.i(TAG, "byteread ="+byteread);
				if(bytesum == downSize)break;
			}			
			fsOutput.flush();
			fsOutput.close();
			inStream.close();
			conn.disconnect();
			return fileBuffer.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "getWebContent failed: " + strURL, e);
		}
		if(conn != null)conn.disconnect();
		// drop the partially written file
		try {
			if(fsOutput != null)fsOutput.close();
			FileUtil.delFile(strLocalPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * Compiles the pattern on every call with case-insensitive matching, so tag case in the
	 * content is ignored; callers step through the results with find().
	 */
	public Matcher RegMatchSplit(String strContent, String strRegex) {
		Pattern pattern = Pattern.compile(strRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strContent);
		return matcher;
	}

	/**
	 * Defaults the root URL to strHomeRootURL and the local root to DefUtils.strWallLocal.
	 */
	public List getCategories(String strWebImgRootURL){
		String strRootURL = strHomeRootURL;
		String strRootFold = DefUtils.strWallLocal;
		return getCategories(strWebImgRootURL, strRootURL, strRootFold);
	}
	public List getCategories(String strWebImgRootURL, String strRootURL, String strRootFold)
	{		
		String IndexFile = "index.xml";
		String strLocal;
		Boolean bLoadLocal = false;
		// A URL that contains DefUtils.strWallPath is used as the local folder directly. Otherwise
		// the text after strRootURL is appended to strRootFold, so root + "nature/" maps to
		// strRootFold + "nature/".
		if(strWebImgRootURL.indexOf(DefUtils.strWallPath)>-1)
		{
			strLocal = strWebImgRootURL;
		}else{
			String strRelative= getRelativePath(strWebImgRootURL, strRootURL);
			strLocal = strRootFold + strRelative;
		}		
		Log.i(TAG,"getCategories--------- strWebImgRootURL = "+strWebImgRootURL);
		Log.i(TAG,"getCategories--------- strLocal = "+strLocal);
		
		String strContent = "";
		byte[] bContent = null;
		if(FileUtil.fileExist(strLocal+IndexFile))
		{
			 bContent = FileUtil.readFile(strLocal+IndexFile);
			 bLoadLocal = true;
		}
		// Also reached when the cached file exists but readFile returns null, so the index is
		// downloaded again.
		if(bContent == null)
		{
			try {
				FileUtil.createFolder(strLocal+"/");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The downloaded bytes are saved as the cache and then go through the same
			// XMDecryptString call as cached bytes, so the file is kept in the form the server
			// sent.
			bContent = getWebContent(strWebImgRootURL+IndexFile, strLocal + IndexFile);
		}
		Log.i(TAG,"bContent before = "+ bContent);
		if(bContent != null){
			byte[] btBuffers = XMEnDecrypt.XMDecryptString(bContent);
			try {
				strContent = new String(btBuffers ,0,btBuffers.length,"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		    Log.i(TAG,"btBuffers = "+btBuffers.length);
		}else{
			strContent = "";
		}
		Log.i(TAG,"strContent = "+strContent);
		// The four tags must appear in this order with nothing between them, and because '.' does
		// not match line breaks, each entry must sit on one line.
		String strRegex = "<Name>(.*?)</Name><Type>(.*?)</Type><CoverImg>(.*?)</CoverImg><Category>(.*?)</Category>";
		AlbumReturn ar = new AlbumReturn();
		ar.parse(strContent, strRegex);		
		// Empty when no content could be loaded or nothing matched.
		return ar.mlstAlbums;
	}
	
	/**
	 * Assumes strURL starts with strRootURL and just drops that many characters; a strURL shorter
	 * than the root throws StringIndexOutOfBoundsException.
	 */
	private String getRelativePath(String strURL, String strRootURL){
		
		return strURL.substring(strRootURL.length());
	}
	/**
	 * This is a non-static inner class, so each instance needs an enclosing Protocals. Here parse
	 * fills only name, bIcon, image and category.
	 */
	public class Album {
		public String name;
		public String image;
		public String mini;
		public String category;
		public boolean bIcon;
		public String indexurl;
		public long addtime;
	}		
	
	public class AlbumReturn implements Serializable{
		public List mlstAlbums = new ArrayList();
		public int miTotal;
		
		public AlbumReturn(){
			miTotal = 0;
		}
		/**
		 * Null or empty content returns early without clearing, so the list from a previous parse
		 * stays in place.
		 */
		public void parse(String strContent, String strRegex){
			if (strContent == null || strContent.equals(""))return;
			mlstAlbums.clear();
			miTotal = 0;
			
			Matcher matcher = RegMatchSplit(strContent,strRegex);
			while (matcher.find()) {
				Album album = new Album();
				// The getCategories regex has four groups; the switch maps groups 1 to 4 to fields
				// and ignores any others.
				int iGroupNum = matcher.groupCount();
				for(int iIndex = 1; iIndex <= iGroupNum; iIndex++)
				{
					switch(iIndex)
					{
					case 1://group 1
						// Only spaces are escaped, for example "Blue Sky" becomes "Blue%20Sky".
						album.name = matcher.group(iIndex).replaceAll(" ", "%20");
						Log.i(TAG,"album.name = "+album.name);
						break;
					case 2://group 2
						// The type "Fold", in any letter case, marks the album as an icon entry.
						album.bIcon = matcher.group(iIndex).toString().equalsIgnoreCase("Fold")?true:false;
						break;
					case 3:
						album.image = matcher.group(iIndex);
						break;
					case 4:
						album.category = matcher.group(iIndex);
						break;
					}					
				}
				mlstAlbums.add(album);
				// This keeps miTotal equal to mlstAlbums.size() after a parse.
				miTotal++;
			}
		}		
	}	
}
