/*
 * Plain mutable holder for one order request.
 */
package com.dallania.sdkbridge.order;

/**
 * 向游戏订单服务器申请订单的内容，渠道在{@link IOrderAgent#onRequestOrderInfo}中补全
 */
public class OrderRequestInfo {
    /**
     * Empty by default, so an account the channel never sets is sent as an empty value.
     */
    public String third_account = "";
    public String productId;
    public String productName;
    /** 价格，单位：分 */
    public String price;
    public String payChannel;
    public String extra;
}
