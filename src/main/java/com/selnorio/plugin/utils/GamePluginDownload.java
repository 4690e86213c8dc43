/*
 * Downloads, verifies and stores a plugin APK for the game SDK on external storage.
 * checkPluginVersion asks an update server for the plugin's download URL, MD5, SDK version and
 * plugin version, keeps the last three in static fields, and passes the result to an update
 * listener on the UI thread. downloadPlugin then streams the APK into a temp file, and
 * checkInfoOfApkAndStorage compares that file against the static fields before it is renamed to
 * its final name and the values are saved to shared preferences. Because verification reads the
 * state left by a check, a check must finish before its download starts. Failures are reported
 * through pingbacks and a fail code.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.iqiyi.sdk.platform.GamePlatformConstans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePluginDownload {

    /**
     * Fail codes passed to PPSPluginDownloadListener.onFail: NET covers a request, status, I/O or
     * rename failure, and VERIFY means the downloaded file failed checkInfoOfApkAndStorage.
     */
    public static final int DOWNLOAD_FAIL_CODE_NET = 1;
    public static final int DOWNLOAD_FAIL_CODE_VERIFY = 2;
    public static final String SDK_PLUGIN_NAME = "com.ppsgame.sdk";

    /**
     * Minimum free megabytes for isAvaiableSpace; the comparison is strict, so exactly 20 MB free
     * counts as too little.
     */
    public static final int FREE_MB = 20;
    /**
     * Name of the private shared-preferences file that holds the saved md5, sdkVersion and plugin
     * version code.
     */
    private static final String GAME_PLUGIN = "game_plugin";
    private static final String PLUGIN_CONFIG_VERSION_CODE = "plugin_config_version_code";
    private static final String PLUGIN_FILE_VERSION_CODE = "plugin_file_version_code";
    /**
     * Resolved once, at class load, from the external storage root; getPluginPath adds a version
     * folder below it.
     */
    private static final String PLUGIN_PATH = Environment.getExternalStorageDirectory() + "/selnorio/.vip_plugin";
    /**
     * Download target inside the plugin folder. It is renamed to the final .apk only after
     * verification passes, so a partial or rejected download does not overwrite the existing
     * plugin APK.
     */
    private static final String TEMP_FILE_NAME = "temp.apktmpfile";

    /**
     * Set by the check task from the server response and read by checkInfoOfApkAndStorage.
     */
    private static String md5;
    private static String sdkVersion;
    private static String pluginVersion;
    /**
     * Written on the download's background thread and read in onPostExecute to choose the code
     * passed to onFail.
     */
    private static int failCode = -1;

    /**
     * Held statically so that a call made while a task is RUNNING is ignored instead of starting a
     * parallel task; the ignored call gets no listener callback.
     */
    private static AsyncTask<String, Integer, File> downloadTask;
    private static AsyncTask<String, Integer, String> checkTask;

    /**
     * Whole megabytes are floored by integer division. For example, 10240 available blocks of 4096
     * bytes give 41943040 / 1048576 = 40 MB, which exceeds FREE_MB, so the method returns true. It
     * returns false when storage is not mounted.
     */
    public static boolean isAvaiableSpace() {
        boolean ishasSpace = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdcard = Environment.getExternalStorageDirectory().getPath();
            StatFs statFs = new StatFs(sdcard);
            long blockSize = statFs.getBlockSize();
            long blocks = statFs.getAvailableBlocks();
            long availableSpare = (blocks * blockSize) / (1024 * 1024);
            if(availableSpare > FREE_MB) {
                ishasSpace = true;
            }
        }
        return ishasSpace;
    }
    
	/**
	 * Stores the MD5 and SDK version as a pair; nothing is written when md5 is null or empty.
	 * commit writes synchronously.
	 */
	public static void savePluginMd5(Context context, String md5, String sdkVersion){
		if(!TextUtils.isEmpty(md5)){
			SharedPreferences settings = context.getSharedPreferences(GAME_PLUGIN, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("md5", md5);
			editor.putString("sdkVersion", sdkVersion);
			editor.commit();
		}
	}
	
	public static void savePluginVersionCode(Context context, String versionCode){
		SharedPreferences settings = context.getSharedPreferences(GAME_PLUGIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PLUGIN_FILE_VERSION_CODE, versionCode);
		editor.commit();
	}

	/**
	 * Returns the version code saved after the last successful verification, or "" if none was
	 * saved; getPluginFileVersionCode reads the APK on disk instead.
	 */
	public static String getPluginVersionCode(Context context){
		SharedPreferences settings = context.getSharedPreferences(GAME_PLUGIN, Context.MODE_PRIVATE);
        return settings.getString(PLUGIN_FILE_VERSION_CODE, "");
	}
	
	/**
	 * Reads versionCode from the manifest of the final plugin APK through PackageManager; returns
	 * "" when the file is missing or cannot be parsed as an APK.
	 */
	public static String getPluginFileVersionCode(Context context) {
		String apkFilePath = getPluginPath() + "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk";
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return "";
		}
		return String.valueOf(info.versionCode);
	}

	/**
	 * Same lookup on the temp download, whose version is matched against the server's plugin
	 * version.
	 */
	public static String getPluginTempFileVersionCode(Context context) {
		String apkFilePath = getPluginPath() + "/" + TEMP_FILE_NAME;
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
		if (info == null) {
			return "";
		}
		return String.valueOf(info.versionCode);
	}
	
	/**
	 * Creates the directory on every call, so each path built from the result has an existing
	 * parent; the mkdirs result is not checked. Debug builds use a separate test folder.
	 */
	public static String getPluginPath(){
		String pluginPath = PLUGIN_PATH + "/6.5.0";
		if(GamePlatformConstans.DEBUG){
			pluginPath = Environment.getExternalStorageDirectory() + "/selnorio/.vip_plugin/test";
		}
		File dir = new File(pluginPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return pluginPath;
	}
	
	public static String getPluginMd5(Context context){
		SharedPreferences settings = context.getSharedPreferences(GAME_PLUGIN, Context.MODE_PRIVATE);
        return settings.getString("md5", "");
	}
	
	public static String getPluginSdkVersion(Context context){
		SharedPreferences settings = context.getSharedPreferences(GAME_PLUGIN, Context.MODE_PRIVATE);
        return settings.getString("sdkVersion", "");
	}

    /**
     * Callbacks for checkPluginVersion, run on the UI thread from onPostExecute.
     */
    public interface PPSPluginUpdateListener {
        void onUpdate(String url, String version, String forceUpdate);
        void onFail();
    }

    public static void checkPluginVersion(final Context context, String gameId, final int localCode, final PPSPluginUpdateListener callListener) {
    	// These fields are cleared before the running-task test, so they are cleared even when
    	// this call is then ignored.
    	md5 = "";
    	pluginVersion = "";
        sdkVersion = "";
        GameLog.log_i("checkPluginVersion");
        if (checkTask == null || checkTask.getStatus() != AsyncTask.Status.RUNNING) {
            checkTask = new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... params) {
                    // The three execute arguments (game id, SDK version string and local code) are
                    // turned into the update request URL.
                    String url = GameConfigs.getUpdateUrl(params[0], params[1], params[2]);
                    HttpGet getMethod = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        HttpResponse response = httpClient.execute(getMethod);
                        // A non-200 status, a status other than 1, a non-http URL or any caught
                        // exception falls through to return null, which onPostExecute reports as
                        // onFail.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String result = EntityUtils.toString(response.getEntity(), "utf-8");
                            JSONObject json = new JSONObject(result);
                            int status = json.getInt("status");
                            if (1 == status) {
                                String downloadUrl = json.getJSONObject("data").getString("download_url").trim();
                                String md5 = json.getJSONObject("data").getString("md5");
                                String sdkVersion = json.getJSONObject("data").getString("mobile_sdk_version");
                                String pluginVersion = json.getJSONObject("data").getString("sdk_version");
                                // Defaults to "0" when the response has no force_update key.
                                String force_update = "0";
                                if (json.getJSONObject("data").has("force_update")) {
                                    force_update = json.getJSONObject("data").getString("force_update");
                                }
                                // Stored before the URL check, so a response with a non-http URL
                                // still leaves these values set even though the call reports
                                // failure.
                                GamePluginDownload.md5 = md5;
                                GamePluginDownload.sdkVersion = sdkVersion;
                                GamePluginDownload.pluginVersion = pluginVersion;

                                // url, version and force flag joined with "∑", split again in onPostExecute
                                if (URLUtil.isHttpUrl(downloadUrl)) {
                                    return downloadUrl + "∑" + pluginVersion + "∑" + force_update;
                                }
                            }
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (!TextUtils.isEmpty(result)) {
                        if (callListener != null) {
                        	String[] temp = result.split("∑");
                        	String plugin_url = temp[0];
                        	String plugin_version = temp[1];
                        	String force_update = temp[2];
                            callListener.onUpdate(plugin_url, plugin_version, force_update);
                        }
                    } else {
                        if (callListener != null) {
                            callListener.onFail();
                        }
                    }
                }
            };
            // The version string sent here is the same constant that checkInfoOfApkAndStorage
            // requires as the server's mobile_sdk_version.
            checkTask.execute(new String[]{gameId, "6.5.0", String.valueOf(localCode)});
        }
    }

    /**
     * Callbacks for downloadPlugin, run on the UI thread; onFail receives DOWNLOAD_FAIL_CODE_NET
     * or DOWNLOAD_FAIL_CODE_VERIFY.
     */
    public interface PPSPluginDownloadListener {
        void onSuccess(File file);
        void onFail(int failCode);
    }

    /**
     * The version argument is used as the download URL and resourceName as the final file name
     * without ".apk"; pluginVersion is used only in the redirect-host log. Verification reads the
     * static fields from the last checkPluginVersion, not these arguments.
     */
    public static void downloadPlugin(final Context context, String resourceName, final String version, final String pluginVersion, final String force_update, final PPSPluginDownloadListener callListener) {
        GameLog.log_i("downloadPlugin");
        failCode = -1;
        
        // This pingback is sent on every call, including calls ignored because a download is
        // already running.
        PingBackController.getInstance().updatePB(context, force_update);
        
        if (downloadTask == null || downloadTask.getStatus() != AsyncTask.Status.RUNNING) {
            downloadTask = new AsyncTask<String, Integer, File>() {
                @Override
                protected File doInBackground(String... params) {
                    InputStream in = null;
                    FileOutputStream out = null;
                    String resource = params[0];
                    String fileName = params[1];
                    String plugin_version = params[2];
                    
                    HttpGet getMethod = new HttpGet(resource);
                    HttpParams params2 = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(params2, 30 * 1000);
                    // Only the connection timeout is set. The redirect handler is kept so that the
                    // host of the last redirect target can be logged if the download fails.
                    DefaultHttpClient httpClient = new DefaultHttpClient(params2);
					GameRedirectHandler handler = new GameRedirectHandler();
					httpClient.setRedirectHandler(handler);
                    
                    File file = null;
                    try {
                        // Set before the request so that every failure path that does not set
                        // VERIFY reports a network failure, including a failed final rename.
                        failCode = DOWNLOAD_FAIL_CODE_NET;
                        HttpResponse response = httpClient.execute(getMethod);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            File tempFile = new File(getPluginPath() + "/" + TEMP_FILE_NAME);
                            // an existing file is renamed before deletion so the path is free at once
                            if (tempFile.exists()) {
                                File deleteFile = new File(tempFile.getAbsolutePath() + System.currentTimeMillis());
                                tempFile.renameTo(deleteFile);
                                deleteFile.delete();
                            }
                            tempFile.createNewFile();
                            in = response.getEntity().getContent();
                            out = new FileOutputStream(tempFile);
                            // Copied to disk in 1 KB chunks, so the whole APK is never held in
                            // memory.
                            byte[] buffer = new byte[1024];
                            int len = -1;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }

                            // FileOutputStream is unbuffered, so the bytes written are already in
                            // the file when it is hashed, even though out is closed only in
                            // finally.
                            if(checkInfoOfApkAndStorage(context, force_update)) {
                                file = new File(getPluginPath() + "/" + fileName + ".apk");
                                if (file.exists()) {
                                    // An existing final file is removed with the same
                                    // rename-then-delete step before the temp file takes its name.
                                    File deleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
                                    file.renameTo(deleteFile);
                                    deleteFile.delete();
                                }
                                // When the rename fails, file becomes null and the callback
                                // reports NET; onPostExecute then deletes the temp file.
                                if (tempFile.renameTo(file)) {
                                    file = new File(file.getAbsolutePath());
                                } else {
                                    file = null;
                                }
                            } else {
                            	// checkInfoOfApkAndStorage has already sent the pingback that
                            	// matches this verification failure.
                            	failCode = DOWNLOAD_FAIL_CODE_VERIFY;
                            	file = null;
                            	tempFile.delete();
                            }
                        } else {
                        	// For a non-200 status, a network pingback is sent, plus a log of the
                        	// redirect host if a redirect was followed.
                        	PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_NETWORK);
                        	if (handler.getURI() != null) {
                        		sendLog(handler.getURI().getHost(), plugin_version);
                        	}
							file = null;
						}
                    } catch (SocketException e) {
                    	e.printStackTrace();
                    	PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_NETWORK);
                        file = null;
                    } catch(ClientProtocolException e) {
                    	e.printStackTrace();
                        PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_IO_EXCEPTION);
                    	if (handler.getURI() != null) {
                    		sendLog(handler.getURI().getHost(), plugin_version);
                    	}
                        file = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_IO_EXCEPTION);
                    	if (handler.getURI() != null) {
                    		sendLog(handler.getURI().getHost(), plugin_version);
                    	}
                        file = null;
                    } finally {
                        // Errors while closing are only printed and do not change the returned
                        // file.
                        try {
                            if (in != null)
                                in.close();
                            if (out != null)
                                out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return file;
                }

                @Override
                protected void onPostExecute(File result) {
                    super.onPostExecute(result);
                    // Any null result removes the leftover temp file before the failure is
                    // reported.
                    if (result == null) {
                        deleteTempFile();
                        if (callListener != null) {
                            callListener.onFail(failCode);
                        }
                    } else {
                        if (callListener != null) {
                            callListener.onSuccess(result);
                        }
                    }
                }
            };
            // The argument order matches params[0] to params[2] as read in doInBackground.
            downloadTask.execute(new String[]{version, resourceName, pluginVersion});
        }
    }

    /**
     * Runs on the download's background thread and blocks until the response arrives; the response
     * is ignored and failures are only printed. Nothing is sent when host is empty.
     */
    private static void sendLog(String host, String pluginVersion) {
		if (!TextUtils.isEmpty(host)) {
			String url = "http://msg.vendor.example/v5/yx/e_cdn?c_ip=" + host + "&sdk_ver=" + GameConfigs.GAMEID + "_6.5.0&plugin=" + pluginVersion;
			HttpParams params2 = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params2, 30 * 1000);
			HttpClient httpClient = new DefaultHttpClient(params2);
			HttpGet httpGet = new HttpGet(url);
			try {
				httpClient.execute(httpGet);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Returns true only when the state is exactly MEDIA_MOUNTED, so a read-only mount returns
     * false.
     */
    public static boolean isInstallSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the file, or null when it is not a regular
     * file or reading fails.
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len = 0;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] digestStr = digest.digest();
        StringBuffer stringBuffer = new StringBuffer();
        int temp;
        String str_temp;
        for (int i = 0; i < digestStr.length; i++) {
            temp = digestStr[i] & 0xff;
            str_temp = Integer.toHexString(temp);
            // Pads single-digit bytes: 0x0a becomes 10, then "a", then "0a"; byte -1 masks to 255,
            // which gives "ff".
            if (temp <= 0xf) {
                str_temp = "0" + str_temp;
            }
            stringBuffer.append(str_temp);
        }
        return stringBuffer.toString();
    }

    /**
     * Copies the whole source through FileChannel.transferTo into a target that FileOutputStream
     * creates or truncates; returns false on IOException.
     */
    public static boolean fileCopy(File sourceFile, File targetFile) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            fi = new FileInputStream(sourceFile);
            fo = new FileOutputStream(targetFile);
            in = fi.getChannel();
            out = fo.getChannel();
            in.transferTo(0L, in.size(), out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null)
                    fi.close();
                if (in != null)
                    in.close();
                if (fo != null)
                    fo.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs three checks in order: the file MD5 matches the server MD5 (case ignored), the server's
     * mobile_sdk_version equals the constant, and the server's sdk_version equals the temp APK's
     * versionCode (for example "120" against versionCode 120 passes). Only when all three pass are
     * the values saved and a success pingback sent; each failed check sends one failure pingback.
     * A missing temp file returns false with no pingback, and no free-space check is made.
     */
    public static boolean checkInfoOfApkAndStorage(Context context, String force_update) {
        boolean result = false;
        File file = new File(getPluginPath() + "/" + TEMP_FILE_NAME);
        if (file.exists()) {
            String downloadFileMd5 = md5;
            String currentFileMd5 = getFileMD5(file);
            
            String tempPluginVersion = getPluginTempFileVersionCode(context);
            String updateFileVersion = GamePluginDownload.pluginVersion;
            
            // Depends on md5 having been set by a preceding checkPluginVersion.
            if (downloadFileMd5.equalsIgnoreCase(currentFileMd5)) {
            	if ("6.5.0".equalsIgnoreCase(sdkVersion)) {
            		if (!TextUtils.isEmpty(updateFileVersion) && !TextUtils.isEmpty(tempPluginVersion) && updateFileVersion.equalsIgnoreCase(tempPluginVersion)) {
            			PingBackController.getInstance().updateSuccessPB(context, force_update);
            			savePluginMd5(context, GamePluginDownload.md5, GamePluginDownload.sdkVersion);
            			savePluginVersionCode(context, GamePluginDownload.pluginVersion);
            			result = true;
            		} else {
            			PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_CHECK_PLUGIN_VERSIONCODE);
            		}
				} else {
					PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_CHECK_PLUGIN_VERSIONCODE);
				}
            } else {
            	PingBackController.getInstance().updateFailedPB(context, force_update, PingBackController.PB_FAIL_TYPE_CHECK_MD5_FAILED);
            }
        }
        return result;
    }
    
    /**
     * Called after a failed download so that no stale temp file is left for the next attempt.
     */
    private static void deleteTempFile() {
        File tempFile = new File(getPluginPath() + "/" + TEMP_FILE_NAME);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }
}
