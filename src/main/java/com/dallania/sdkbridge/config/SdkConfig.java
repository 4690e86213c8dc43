/*
 * Reads sdk_config.json from the app's assets on the first getInstance call and keeps the parsed
 * result for the process. Every bridge agent reads unityObject to address UnitySendMessage, and
 * the order and update code read their server addresses through getAppParam.
 */
package com.dallania.sdkbridge.config;

import com.dallania.sdkbridge.BasePlayerApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取assets中的sdk_config.json：统计id、游戏中接收回调的对象名及渠道参数
 */
public class SdkConfig {

    private static SdkConfig instance;

    public final String statisticsId;
    public final String unityObject;
    private final JSONObject appParams;

    /**
     * statisticsId, unityObject and params are all required; a missing key throws JSONException,
     * which getInstance turns into IllegalStateException.
     */
    private SdkConfig(JSONObject json) throws JSONException {
        statisticsId = json.getString("statisticsId");
        unityObject = json.getString("unityObject");
        appParams = json.getJSONObject("params");
    }

    /**
     * Synchronized so that concurrent first calls read the file only once;
     * BasePlayerApplication.application must already be set.
     */
    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            try (InputStream in = BasePlayerApplication.application.getAssets().open("sdk_config.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                instance = new SdkConfig(new JSONObject(out.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                // instance stays null on failure, so a later call reads the file again.
                throw new IllegalStateException("sdk_config.json cannot be read", e);
            }
        }
        return instance;
    }

    public String getAppParam(String name) {
        // A missing key gives null, not an empty string.
        return appParams.optString(name, null);
    }
}
