package com.iqiyi.sdk.platform;

/** Stand-in for the channel SDK's signed-in user. */
public class GameUser {
    public String uid;
    public String timestamp;
    public String sign;

    public GameUser(String uid, String timestamp, String sign) {
        this.uid = uid;
        this.timestamp = timestamp;
        this.sign = sign;
    }
}
