/*
 * Contract for channel payment: the game calls pay, which BasePayAgent hands to doPay or
 * onUnPayable, and the on* methods report success, failure, cancellation, an unknown state or a
 * server-confirmed payment.
 */
package com.dallania.sdkbridge.pay;

public interface IPayAgent {
    IPayAgent getPayAgent();

    void initPay(String params);

    boolean isPayable();

    void onUnPayable();

    void pay(String orderId, String itemId, String itemName, String CurrencyForCent, String buyChannel, String params);

    void doPay(String orderId, String itemId, String itemName, String CurrencyForCent, String buyChannel, String params);

    void onPaySuccess(String orderId, String itemId, String params);

    void onPayUnknown(String orderId, String params);

    void onPayFail(String orderId, String params);

    void onPayCancel(String orderId, String params);

    void onPayCheckSuccess(String orderId, String itemId, String itemName, double CNY, String extra);
}
