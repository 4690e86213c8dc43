/*
 * Turns one permission request result into a single text message for the game, sent by
 * UnitySendMessage as onRequestPermissionsResult.
 */
package com.dallania.sdkbridge.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

public class PermissionUtil {

    /**
     * 权限申请结果转发给游戏，格式：requestCode|权限=是否授予|...
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder result = new StringBuilder().append(requestCode);
        // Pairs stop at the shorter array. Example: requestCode 3 with CAMERA granted gives
        // 3|android.permission.CAMERA=true; empty arrays give just 3.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.append('|').append(permissions[i]).append('=')
                    .append(grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onRequestPermissionsResult", result.toString());
    }
}
