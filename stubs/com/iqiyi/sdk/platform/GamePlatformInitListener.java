package com.iqiyi.sdk.platform;

/** Stand-in for the channel SDK's init callback (see GamePlatform). */
public interface GamePlatformInitListener {
    void onSuccess();

    void onFail(String msg);
}
