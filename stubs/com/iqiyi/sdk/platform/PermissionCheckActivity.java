package com.iqiyi.sdk.platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the channel SDK's permission screen: asks for storage and phone-state permission, tells the
 * listener whether both were granted, and finishes.
 */
public class PermissionCheckActivity extends Activity {

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private static GamePlatformCheckPermissionListener listener;

    public static void setPermissionListener(GamePlatformCheckPermissionListener permissionListener) {
        listener = permissionListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] results = new int[PERMISSIONS.length];
        for (int i = 0; i < PERMISSIONS.length; i++) {
            results[i] = checkSelfPermission(PERMISSIONS[i]);
        }
        if (allGranted(results)) {
            tell(true);
        } else {
            requestPermissions(PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        tell(grantResults.length == PERMISSIONS.length && allGranted(grantResults));
    }

    private static boolean allGranted(int[] results) {
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void tell(boolean allowed) {
        finish();
        if (listener != null) {
            if (allowed) {
                listener.onAllow();
            } else {
                listener.onDeny();
            }
        }
    }
}
