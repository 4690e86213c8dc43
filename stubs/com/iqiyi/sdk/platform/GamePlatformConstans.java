package com.iqiyi.sdk.platform;

/** Stand-in for the channel SDK's constants: a release build and the SDK's version. */
public class GamePlatformConstans {
    public static final boolean DEBUG = false;
    public static final String SDKVERSION = "v6.5.0";
}
