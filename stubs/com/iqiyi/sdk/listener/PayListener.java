package com.iqiyi.sdk.listener;

/** Stand-in for the channel SDK's billing callback (see GamePlatform). */
public interface PayListener {
    void paymentResult(int resultCode);
}
