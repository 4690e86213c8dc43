/*
 * Static settings for the plugin loader: fixed user-facing messages, public mutable game identity
 * fields, the device id, and update-check URLs built from the updateServer entry in SdkConfig's
 * params.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.provider.Settings;

import com.dallania.sdkbridge.config.SdkConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件配置：插件文件名、游戏信息、提示文字，以及更新检查地址（sdk_config.json的updateServer）
 */
public class GameConfigs {

    public static final String PLUGIN_FILE_NAME = "game_plugin";

    /**
     * GAMEID starts empty while the other identity fields start null.
     */
    public static String GAMEID = "";
    public static String GAME_NAME;
    public static String QIPU_ID;
    public static String GAME_TYPE;
    public static String OP_MODEL;

    public static String getLoadingString() {
        return "正在加载，请稍候...";
    }

    public static String getInitErrorString() {
        return "初始化失败，请重试";
    }

    public static String getUnPermissionString() {
        return "未获得存储或电话权限，无法启动游戏";
    }

    public static String getSpaceErrorString() {
        return "存储空间不足，请清理后重试";
    }

    public static String getUpdateUrl(String gameId, String sdkVersion, String localVersionCode) {
        // A HashMap, so query parameters follow its iteration order, not the order of the put
        // calls.
        Map<String, String> params = new HashMap<>();
        params.put("game_id", gameId);
        params.put("sdk_version", sdkVersion);
        params.put("version_code", localVersionCode);
        return getUrlWithParams(SdkConfig.getInstance().getAppParam("updateServer"), params);
    }

    public static String getQiYiID(Context context) {
        // Returns Settings.Secure.ANDROID_ID for this device and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUrlWithParams(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        // Example: url a/b?x=1 with k = "v w" gives a/b?x=1&k=v+w; a url without '?' starts its
        // first pair with '?'.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append(separator).append(param.getKey()).append('=').append(GameUtils.stringToEncode(param.getValue()));
            separator = '&';
        }
        return builder.toString();
    }
}
