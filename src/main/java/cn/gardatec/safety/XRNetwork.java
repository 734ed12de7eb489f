/*
 * Static helpers an Android client uses to reach its web server and to manage files on external
 * storage. setDomainUrl derives the base, database download, upload and task-update URLs from one
 * domain, so it has to run before any request; until then those URLs are empty or relative.
 * getPostResponseFromURL and getResponseFromURL share one static cookie store, so a session cookie
 * set by one request goes out with later ones. The request helpers parse the body as a JSON object
 * and return null on any failure they catch. The file helpers create the database folder, read and
 * write text, copy assets out, unpack zip archives with GB2312 entry names, delete directory
 * contents and read the app version code.
 */
package cn.gardatec.safety;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XRNetwork {

	/////////////////// app constants ////////////////
	public static final boolean debug = false;
	public static final int OPERATION_SUCCESS = 1;
	public static final int OPERATION_FAILURE = 2;
	
	/**
	 * Folder name under the external storage root; its databases subfolder is created by
	 * initDirConfig and holds the zhxf.db file named by DBSourceFile.
	 */
	public static final String DBDir = "cn.gardatec.safety"; //sd/DBDir/databases
	
	public static final int NETWORK_ERROR = -1;

	public static final String default_charset = "UTF-8";
	
	public static final int SHOW_DB_DOWNLOAD_PROGRESS = 44;
	public static final int CHANGE_TO_OFFLINE = 45;
	public static String offlineURL = "file:///android_asset/Inspection/index.html";
	public static String BaiduApiKey = "";
	
	/**
	 * Computed once, when the class loads, from the storage root at that moment.
	 */
	public static final String DBSourceFile = Environment.getExternalStorageDirectory() 
											+ "/" + DBDir + "/databases/zhxf.db";
	/**
	 * These three stay empty until setDomainUrl fills them in.
	 */
	public static String SqliteDownloadPath = "";
	public static String SqliteUploadUrl    = "";
	public static String taskUpdateUrl    = "";
	
	public static String curUnitID = "";
	public static String curUserId = "";
	
	public static String uploadDBFileName = "";
	
	public static boolean      isOfflineUser = false;

	/**
	 * Both timeouts are in milliseconds, so connecting and each socket read give up after ten
	 * seconds.
	 */
	private static final int CLIENT_CONNECTION_TIMEOUT = 10000;
	private static final int CLIENT_SO_TIMEOUT = 10000;
	private static String domainUrl = "";
	private static String baseUrl = "";
	private static final int SESSION_TIMEOUT = 15;
	/**
	 * Shared by every cookie-aware request: the first such request adopts its client's store, and
	 * every later client is handed this same store.
	 */
	private static CookieStore mCookieStore;	
	public static final int UPLOAD_DATA_RESULT_CODE  = 1001;

	public static String getDomainUrl() {
		return domainUrl;
	}

	/**
	 * For a domain "d" this yields "d/offlineinspection/databases/" for downloads and
	 * "d/offlineinspection/api/TaskUpload?tag=db" for uploads.
	 */
	public static void setDomainUrl(String url) {
		domainUrl = url;
		baseUrl = domainUrl + "/" + "Users/";	
		SqliteDownloadPath = domainUrl + "/offlineinspection/databases/";
		SqliteUploadUrl = domainUrl + "/offlineinspection/api/TaskUpload?tag=db";
		taskUpdateUrl = domainUrl + "/offlineinspection/api/TaskUpdate";
	}
	
	public static String getBaseURL()
	{
		// Rebuilt from domainUrl on each call, so it follows any later setDomainUrl.
		return domainUrl + "/" + "Users/";
	}
	
	public static String getAppUrl() {
		return (domainUrl + "/Users/login");
	}

	public static String getAppUserUrl() {
		return (domainUrl + "/Users/login");
	}
	
	/**
	 * Returns false when no network is active; a network that is still connecting already counts
	 * as connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
	
	public static void showNetworkError(Context context)
	{
		// The toast asks the user to check that the network is available and then retry.
		Toast.makeText(context,"请检查您的网络是否可用，然后重试！",Toast.LENGTH_SHORT).show();
	}
	
	//发送POST请求
	public static JSONObject post(String url, List<BasicNameValuePair> params) {
		// A fresh client with no shared cookie store, so this request carries no session cookie.
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CLIENT_CONNECTION_TIMEOUT);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CLIENT_SO_TIMEOUT);
		HttpPost post = new HttpPost(url);

		HttpEntity entity = null;
		try {
			if (params != null) {
				// Parameters are sent form-encoded in UTF-8; with null params the request goes out
				// with no body.
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			}
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			// The body is read whatever the HTTP status is.
			String textResult = EntityUtils.toString(response.getEntity()); 
			JSONTokener jsonParser = new JSONTokener(textResult);
			// A top-level JSON array or string fails the cast, and the catch turns that into null.
			return (JSONObject) jsonParser.nextValue();
        }
        catch(Exception e)
        {
     	   e.printStackTrace();
        }
		return  null;
	}
	
	
	public static JSONObject getPostResponseFromURL(String actionName, List<BasicNameValuePair> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CLIENT_CONNECTION_TIMEOUT);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CLIENT_SO_TIMEOUT);
		// The action is appended to the base URL, e.g. domain "d" and action "login" give
		// "d/Users/login".
		String url = getBaseURL() + actionName;
		HttpPost post = new HttpPost(url);
		// Sharing the store keeps the login session across separate client instances.
		if (mCookieStore != null) {
			client.setCookieStore(mCookieStore);
		} else {
			mCookieStore = client.getCookieStore();
		}
		HttpEntity entity = null;
		try {
			if (params != null) {
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			}
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			String textResult = EntityUtils.toString(response.getEntity()); 
			JSONTokener jsonParser = new JSONTokener(textResult);
			JSONObject json = (JSONObject) jsonParser.nextValue();
			
			// Only called for its check: a reply without a "code" field throws, and the caller
			// gets null instead of the object.
			json.getString("code");
			return json;			
        }
        catch(Exception e)
        {
        }
		return  null;
	}	
	
	/**
	 * Creates <storage root>/DirName/databases. Returns false only when mkdirs fails; it returns
	 * true when no card is mounted or an exception is caught.
	 */
	public static boolean initConfig(String DirName)
	{	   	
    	try{
    		//创建sd卡sqlite文件夹
    		 if(isSdCardExist())
    		 {
    			File file = new File(Environment.getExternalStorageDirectory() 
    								+ "/" + DirName + "/databases");
    			if(!file.exists())
    			{
    				if(!file.mkdirs()) return false;
    			}
    		 }
    		 
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return true;		
	}

	/**
	 * Same as initConfig, fixed to the DBDir folder.
	 */
	public static boolean initDirConfig(Context context)
	{	   	
    	try{
    		//创建sd卡app文件夹
   		 	if(isSdCardExist())
		 	{
			    File file = new File(Environment.getExternalStorageDirectory() 
					+ "/" + DBDir + "/databases");
			    if(!file.exists())
			    {
				    if(!file.mkdirs()) return false;
			    }
		 	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return true;		
	}
	
	//返回真假，判断是否存在SD卡
	public static boolean isSdCardExist(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	public static String getSdCardPath(){
		// The text returned when no card is mounted means "not applicable", so callers get a
		// string, not null.
		String path = "不适用";
		if(isSdCardExist())
		{
			File file = Environment.getExternalStorageDirectory();
			path = file.getAbsolutePath();
		}
		return path;
	}

	public static String readFileFromSD(String fileName){
		String result=null;
		try{
			// Returns null when no card is mounted or reading fails.
			if(!isSdCardExist()) return result;
			File file=new File(getSdCardPath(),fileName);
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[in.available()];
			in.read(buf);
			in.close();
			// Bytes are decoded with the platform default charset.
			result=new String(buf);
			System.out.println("读取成功："+result);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;		
	}
	
	public static String readFileFromSD(String dirName, String fileName){
		File targetFile = null;
		String result=null;
		try{
			if(!isSdCardExist()) return result;
			// dirName is joined to the root path with no separator, so it needs a leading "/",
			// e.g. "/x" gives <root>/x.
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+
					dirName);

			targetFile = new File(f, fileName);
			FileInputStream in = new FileInputStream(targetFile);
			byte[] buf = new byte[in.available()];
			in.read(buf);
			in.close();
			result = new String(buf);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;		
	}
	
	/**
	 * Overwrites any existing file at <root>/fileName, encoding content with the platform default
	 * charset.
	 */
	public static void writeFileToSD(String fileName, String content){
		try{
			if(isSdCardExist())
			{
				File file=new File(Environment.getExternalStorageDirectory(),
						fileName);
				FileOutputStream out=new FileOutputStream(file);
				try {
					byte[] buf = content.getBytes();
					out.write(buf);
				} finally {
					out.close();
				}
				System.out.println("写入成功："+content);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}    
	
	//读取assets下指定文件，返回文件内容字符串
	public static String readFileFromAssets(Context context, String fileName) throws IOException,
												IllegalArgumentException 
	{ 
		// A null context or an empty name is rejected before the asset is opened.
		if (context == null || TextUtils.isEmpty(fileName))
		{	
			throw new IllegalArgumentException("bad arguments!"); 
		} 
		InputStream inStream = context.getAssets().open(fileName); 
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024]; 
		int len; 
		try {
			// Copies in 1024-byte chunks until read reports end of stream with -1.
			while ((len = inStream.read(buffer)) != -1) 
			{ 
				outStream.write(buffer, 0, len); 
			}
		} finally {
			inStream.close();
		}
		outStream.close(); 
		// Decoded with the platform default charset.
		return outStream.toString();
	} 	
	
	
	//发送GET请求
	public static JSONObject getResponseFromURL(String method, List<BasicNameValuePair> params, boolean absoluteUrl) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CLIENT_CONNECTION_TIMEOUT);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CLIENT_SO_TIMEOUT);
		// Parameters are joined as "a=1&b=2", so method must end with "?", as the callers pass
		// "updatemsg?".
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String url = getBaseURL() + method + paramStr;
		// With absoluteUrl the method string is the whole URL and the base is ignored.
		if (absoluteUrl) url = method + paramStr;
		
		HttpGet get = new HttpGet(url);
		
		if (mCookieStore != null) {
			client.setCookieStore(mCookieStore);
		} else {
			mCookieStore = client.getCookieStore();
		}
	
		try {
			HttpResponse response = client.execute(get);
			String textResult = EntityUtils.toString(response.getEntity()); 
			int statusCode = response.getStatusLine().getStatusCode();
		
			// Only a 200 reply whose "state" field equals "1" is returned; other statuses, other
			// states, a missing field or a parse error all yield null.
			if (statusCode == HttpStatus.SC_OK) {
				JSONTokener jsonParser = new JSONTokener(textResult);
				JSONObject json = (JSONObject) jsonParser.nextValue();
				String code = json.getString("state");
				if (code.equals("1")) {
					return json;
			    }
			}
			return null;			
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * deviceName is sent as the "channelid" parameter; true means the server replied with state
	 * "1".
	 */
	public static boolean updateDevice(String loginID, String deviceID, String deviceName) {
		try {
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			nvps.add(new BasicNameValuePair("loginid", loginID));
			nvps.add(new BasicNameValuePair("deviceid", deviceID));
			nvps.add(new BasicNameValuePair("channelid", deviceName));
			JSONObject json = getResponseFromURL("updatemsg?", nvps, false);
			if (json != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public static boolean updateTask(String userID, String unitID, String fileName) {
		try {
			List<BasicNameValuePair> nvps = new ArrayList();
			nvps.add(new BasicNameValuePair("CurUserId", userID));
			nvps.add(new BasicNameValuePair("CurUnitID", unitID));
			nvps.add(new BasicNameValuePair("FileName", fileName));
			// taskUpdateUrl is already absolute, so the base URL is skipped.
			JSONObject json = getResponseFromURL(taskUpdateUrl + "?", nvps, true);
			if (json != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	//将assets中的文件复制到sd卡
	public static void copyBigDataToSD(Context myContext, String strOutFileName, String strAssetsFile) throws Exception {        
        // The output file goes directly under the external storage root and is overwritten if
        // present.
        String strPath = Environment.getExternalStorageDirectory() + "/" + strOutFileName;
        
        try (InputStream myInput = myContext.getAssets().open(strAssetsFile);
             OutputStream myOutput = new FileOutputStream(strPath)) {
            byte[] buffer = new byte[1024];
            int length = myInput.read(buffer);
            // The loop ends when read returns -1 at end of stream, or 0.
            while(length > 0)
            {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
            
            myOutput.flush();
        }
	       
	 }
	
	private static final int     buffer_size    = 4096;

	@SuppressWarnings("rawtypes")
	public static int upZipFile(File zipFile, String folderPath) throws Exception {  
        // Entries are processed in archive order; directories are created and files streamed out
        // in 1024-byte chunks.
        ZipFile zf = new ZipFile(zipFile);
        byte[] buffer = new byte[1024];
        File baseDir = new File(folderPath);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {  
                ZipEntry entry = ((ZipEntry)entries.nextElement());
                // Each entry name is resolved against folderPath and must stay inside it,
                // otherwise the archive is closed and an IOException stops the whole extraction.
                if (!isInsideDir(baseDir, new File(baseDir, entry.getName()))) {
                        zf.close();
                        throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if(entry.isDirectory()){  
                        String dirName = entry.getName();
                        dirName = folderPath + "/" + dirName;
                        // The name's bytes are taken as ISO-8859-1 and decoded as GB2312; mkdir
                        // creates only the last level, so the parent must already exist.
                        String tmpName = new String(dirName.getBytes("8859_1"),"GB2312");
                        File dir = new File(tmpName);  
                        dir.mkdir(); 
                        continue;//目录条目只创建文件夹
                }  
                // File entries go through getRealFileName, which re-encodes each name part and
                // creates the missing parent folders first.
                File dump = getRealFileName(folderPath, entry.getName());
                OutputStream out = new BufferedOutputStream(new FileOutputStream(dump));
                InputStream in = new BufferedInputStream(zf.getInputStream(entry));  
                int realLength;
                try {
                        while ((realLength = in.read(buffer, 0, 1024)) != -1) {  
                                out.write(buffer, 0, realLength);
                        }  
                } finally {
                        in.close();  
                        out.close();  
                }
        }  
        zf.close();
        // Always 0 on completion; any problem surfaces as an exception instead.
        return 0;
   }

   private static boolean isInsideDir(File base, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links, e.g. base /a and target /a/../b become
        // /b, which fails the prefix test.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        // Adding the separator keeps a sibling such as /ab from matching base /a.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
   }
    
   /**
    * Splits on "/", creates all but the last part as folders and returns the last part as a file,
    * e.g. "x/y/z.db" creates base/x/y and returns base/x/y/z.db.
    */
   public static File getRealFileName(String baseDir, String absFileName) {  
        String[] dirs = absFileName.split("/");
        
        File ret = new File(baseDir);  
          
        // The array is empty only for a name made of slashes alone, such as "/", and then baseDir
        // itself is returned.
        if (dirs.length > 0) {  
            for (int i = 0; i < dirs.length - 1; i++) {
            	String tmpName = dirs[i];  
                try {
                    tmpName = new String(tmpName.getBytes("8859_1"),"GB2312");
                } catch (Exception e) {
                    e.printStackTrace();
                } 
                ret = new File(ret, tmpName);  
            }  
            
            if (!ret.exists()) {
                    ret.mkdirs();  
            }  
            
            String tmpName = dirs[dirs.length - 1];  
            try {
                    tmpName = new String(tmpName.getBytes("8859_1"),"GB2312");
            } catch (Exception e){
                    e.printStackTrace();
            }
            
            ret = new File(ret, tmpName);  
            return ret;
       }
       
       return ret;
   }
   
   /**
    * Removes everything under root depth-first, so folders are empty before delete; root itself is
    * kept.
    */
   public static void deleteAllFiles(File root) {
       File[] files = root.listFiles();
       // listFiles gives null when root is not a directory or cannot be read, which also ends the
       // recursion on plain files.
       if (files == null) {
           return;
       }
       for (File f : files) {
           if (f.isDirectory()) { // 判断是否为文件夹
               deleteAllFiles(f);
               try {
                   f.delete();
                } catch (Exception e) {
                }
            } else {
                if (f.exists()) { // 判断是否存在
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                }
            }

        }

    }
   
   //判读指定的文件夹或者文件是否存在。路径可以指到文件名。
   public static boolean isFileExists(String filePath) {
       // True for an existing file or directory.
       boolean ret = false; 
       try {
           File file = new File(filePath);
           if (!file.exists()) {
               return ret;
           }
           ret = true;
       } catch (Exception e) {
           return ret;
       }
       return ret;
   }

    //创建离线版本文件
   public static boolean createOfflineVersionFile(String filePath) {
       // True when the file already exists or createNewFile makes it; false if creation fails,
       // e.g. because the parent folder is missing.
       boolean ret = false; 
       try {
           File file = new File(filePath);
           if (file.exists()) {
               return true;
           }
           if (file.createNewFile()) return true;
       } catch (Exception e) {
           return ret;
       }
       return ret;

   }
   
    //获取app version code
    public static long getAppVersionCode(Context context) {
        // Stays 0 when the package lookup fails.
        long version_code = 0;
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // getPackageName()是应用的包名，0代表不附加额外标志
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // From Android P on, getLongVersionCode is used, which adds versionCodeMajor in the
            // upper 32 bits; older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                version_code = packInfo.getLongVersionCode();
            } else {
                version_code = packInfo.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Logged with an empty tag and the exception message.
            Log.e("", e.getMessage());
        }
        return version_code;
    }
}
