/*
 * Contract for analytics: an init call with a statistics id, then logging of payments, virtual
 * item purchase and consumption, and category/action/label/value events.
 */
package com.dallania.sdkbridge.statistic;

public interface IStatisticsAgent {
    IStatisticsAgent getStatisticsAgent();

    void initStatistics(String statisticsId, String params);

    void logPay(String orderId, String itemId, String itemName, double CNY, String channel, String extra);

    void logBuyVirtualProduct(String itemId, String itemName, String extra);

    void logConsumnVirtualProduct(String itemId, String itemName, String extra);

    void logEvent(String category, String action, String label, long value);
}
