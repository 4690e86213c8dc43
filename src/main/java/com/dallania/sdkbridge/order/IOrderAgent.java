/*
 * Contract for order handling against the game's order server: request, check, restore, confirm
 * and clear orders, with onRequestOrderInfo letting the channel add its account and onRestoreOrder
 * receiving each order to deliver.
 */
package com.dallania.sdkbridge.order;

import android.app.Activity;

public interface IOrderAgent {
    IOrderAgent getOrderAgent();

    void initOrder(String params);

    void restoreAllOrders(String params);

    void requestOrder(String productId, String productName, String price, String payChannel, String extra);

    void doRequestOrder(String productId, String productName, String price, String payChannel, String extra);

    void onRequestOrderInfo(OrderRequestInfo requestInfo);

    void checkOrder(String orderId, String extra);

    void restoreOrder(Activity parent, String orderId, String extra);

    void confirmOrder(String orderId, String extra);

    void onRestoreOrder(String orderId, String itemId, String itemName, double CNY, String extra);

    void clearPendingOrders(String params);
}
