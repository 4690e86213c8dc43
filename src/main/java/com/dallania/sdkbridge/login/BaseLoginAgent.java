/*
 * Keeps the current user's uid in memory and forwards login, logout and account-switch results to
 * the game by UnitySendMessage; the channel subclass supplies initLogin, login, logout and
 * switchUser.
 */
package com.dallania.sdkbridge.login;

import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

/**
 * 保存当前登录用户的uid，登录、登出、切换账号的结果转发给游戏
 */
public abstract class BaseLoginAgent implements ILoginAgent {

    /**
     * Starts empty, so getUid before setUid returns an empty string, not null; the params
     * arguments of setUid and getUid are ignored.
     */
    private String uid = "";

    @Override
    public ILoginAgent getLoginAgent() {
        return this;
    }

    @Override
    public void setUid(String uid, String params) {
        this.uid = uid;
    }

    @Override
    public String getUid(String params) {
        return uid;
    }

    @Override
    public void onLogin(String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onLogin", params);
    }

    @Override
    public void onLogout(String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onLogout", params);
    }

    @Override
    public void onSwitchUser(String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onSwitchUser", params);
    }
}
