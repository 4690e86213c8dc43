/*
 * Contract for an ad channel: the game drives init, load and show through it, and the on* methods
 * carry each ad event back.
 */
package com.dallania.sdkbridge.ad;

public interface IAdAgent {
    IAdAgent getAdAgent();

    void initAd(String params);

    void loadAd(String adId, String params);

    void showAd(String adId, String params);

    boolean canShowAd(String adId, String params);

    void onAdShow(String adId);

    void onAdClose(String adId);

    void onAdComplete(String adId);

    void onAdClick(String adId);
}
