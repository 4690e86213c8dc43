/*
 * Writes debug-level messages under one fixed tag, and only when debug logging for that tag was
 * enabled; endLog adds a fixed suffix to mark that a step finished.
 */
package com.selnorio.plugin.utils;

import android.util.Log;

public class KPILog {
	/**
	 * Read once when the class loads, so changing the log level afterwards does not change whether
	 * these calls log.
	 */
	private static final boolean DEBUG = Log.isLoggable("IQIYIGAMESDK", Log.DEBUG);
    private static final String TAG = "IQIYIGAMESDK";

    public static final String CHECK_PLUGIN_TIME="检测新插件";
    public static final String PLUGIN_DOWNLOAD_TIME="插件下载时长";
    public static final String PLUGIN_LOADING_TIME="插件加载时长";

    public static void beginLog(String log){
        if(DEBUG){
            Log.d(TAG,log);
        }
    }

    public static void endLog(String log){
        if(DEBUG){
            Log.d(TAG,log+"完毕");
        }
    }
}
