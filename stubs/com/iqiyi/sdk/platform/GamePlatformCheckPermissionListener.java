package com.iqiyi.sdk.platform;

/** Stand-in for the channel SDK's permission-check callback (see PermissionCheckActivity). */
public interface GamePlatformCheckPermissionListener {
    void onDeny();

    void onAllow();
}
