package com.iqiyi.sdk.listener;

import com.iqiyi.sdk.platform.GameUser;

/** Stand-in for the channel SDK's sign-in callback (see GamePlatform). */
public interface LoginListener {
    void loginResult(int code, GameUser user);
}
