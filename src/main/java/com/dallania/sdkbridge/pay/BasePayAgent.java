/*
 * Each outcome method sends the game a message named after itself, with the order id first and
 * params or extra last; success adds the item id between them, and check-success adds item id,
 * item name and price.
 */
package com.dallania.sdkbridge.pay;

import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

/**
 * 可支付时调用渠道支付{@link #doPay}，否则{@link #onUnPayable()}；支付结果转发给游戏，字段以"|"分隔
 */
public abstract class BasePayAgent implements IPayAgent {

    @Override
    public IPayAgent getPayAgent() {
        return this;
    }

    @Override
    public void pay(String orderId, String itemId, String itemName, String CurrencyForCent, String buyChannel, String params) {
        // isPayable is asked on every call, so availability can change between payments.
        if (isPayable()) {
            doPay(orderId, itemId, itemName, CurrencyForCent, buyChannel, params);
        } else {
            onUnPayable();
        }
    }

    @Override
    public void onPaySuccess(String orderId, String itemId, String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPaySuccess", orderId + "|" + itemId + "|" + params);
    }

    @Override
    public void onPayUnknown(String orderId, String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPayUnknown", orderId + "|" + params);
    }

    @Override
    public void onPayFail(String orderId, String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPayFail", orderId + "|" + params);
    }

    @Override
    public void onPayCancel(String orderId, String params) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPayCancel", orderId + "|" + params);
    }

    @Override
    public void onPayCheckSuccess(String orderId, String itemId, String itemName, double CNY, String extra) {
        // CNY is concatenated the way Java prints a double, for example 6.0, not as cents.
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPayCheckSuccess",
                orderId + "|" + itemId + "|" + itemName + "|" + CNY + "|" + extra);
    }
}
