/*
 * Forwards ad events to the game: each on* method calls UnitySendMessage on the receiver named by
 * SdkConfig's unityObject, using its own name as the method and the ad id as the message. Loading,
 * showing and canShowAd are left to each channel subclass.
 */
package com.dallania.sdkbridge.ad;

import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

/**
 * 广告回调统一转发给游戏
 */
public abstract class BaseAdAgent implements IAdAgent {

    @Override
    public IAdAgent getAdAgent() {
        return this;
    }

    @Override
    public void onAdShow(String adId) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onAdShow", adId);
    }

    @Override
    public void onAdClose(String adId) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onAdClose", adId);
    }

    @Override
    public void onAdComplete(String adId) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onAdComplete", adId);
    }

    @Override
    public void onAdClick(String adId) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onAdClick", adId);
    }
}
