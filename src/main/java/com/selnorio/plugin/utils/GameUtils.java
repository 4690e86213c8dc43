/*
 * Device and install details for the plugin code, plus URL encoding of query values.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GameUtils {

    /**
     * null encodes to an empty string; the raw value is returned only if UTF-8 were unsupported,
     * which the Java platform guarantees it is not.
     */
    public static String stringToEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    /**
     * 渠道来源：AndroidManifest.xml中application的meta-data "qd_source"
     */
    public static String getSourceId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing key, or a value not stored as a string all
            // yield an empty string.
            return info.metaData == null ? "" : info.metaData.getString("qd_source", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
