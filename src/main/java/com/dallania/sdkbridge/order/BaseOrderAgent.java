/*
 * Talks to the game's order server over HTTP GET and reports back to the game. Each operation
 * creates an OrderCall with an endpoint name and key/value pairs; it runs in the background and
 * hands the parsed JSON, or null on any failure, to an onResult callback on the main thread, which
 * sends the game a message or only logs. The channel subclass supplies the player's account
 * through onRequestOrderInfo, which doRequestOrder, restoreAllOrders and clearPendingOrders all
 * call.
 */
package com.dallania.sdkbridge.order;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.dallania.sdkbridge.config.SdkConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 订单保存在游戏订单服务器（sdk_config.json的orderServer）：申请订单、查询支付结果、补单、确认发货、清除未支付订单
 */
public abstract class BaseOrderAgent implements IOrderAgent {

    @Override
    public IOrderAgent getOrderAgent() {
        return this;
    }

    @Override
    public void requestOrder(String productId, String productName, String price, String payChannel, String extra) {
        // Delegates unchanged, so a subclass that overrides requestOrder can still reach the
        // server call through doRequestOrder.
        doRequestOrder(productId, productName, price, payChannel, extra);
    }

    @Override
    public void doRequestOrder(String productId, String productName, String price, String payChannel, String extra) {
        OrderRequestInfo info = new OrderRequestInfo();
        info.productId = productId;
        info.productName = productName;
        info.price = price;
        info.payChannel = payChannel;
        info.extra = extra;
        // The subclass fills third_account here; only that field is read back from info, and the
        // other query values come from this method's arguments.
        onRequestOrderInfo(info);
        // A new OrderCall per request, since an AsyncTask instance can be executed only once.
        new OrderCall() {
            @Override
            void onResult(JSONObject result) {
                // A failed call reaches the game as onRequestOrder with an empty order id.
                String orderId = result == null ? "" : result.optString("order_id");
                UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onRequestOrder", orderId);
            }
        }.execute("request", "third_account", info.third_account, "product_id", productId, "product_name", productName,
                "price", price, "pay_channel", payChannel, "extra", extra);
    }

    @Override
    public void checkOrder(final String orderId, final String extra) {
        new OrderCall() {
            @Override
            void onResult(JSONObject order) {
                // A failed call and an unpaid order both report onPayUnknown.
                if (order != null && order.optBoolean("paid")) {
                    // Example: order o1 with price "600" and empty extra gives o1|gem_60|60
                    // gems|6.0| when the product is gem_60, 60 gems.
                    UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPayCheckSuccess",
                            orderId + "|" + order.optString("product_id") + "|" + order.optString("product_name")
                                    + "|" + toCNY(order) + "|" + extra);
                } else {
                    UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onPayUnknown", orderId + "|" + extra);
                }
            }
        }.execute("check", "order_id", orderId);
    }

    @Override
    public void restoreAllOrders(String params) {
        // Restores by the account from onRequestOrderInfo; params travels on as extra.
        restore(params, "third_account", account());
    }

    @Override
    public void restoreOrder(Activity parent, String orderId, String extra) {
        restore(extra, "order_id", orderId);
    }

    /**
     * 已支付、未发货的订单逐个交给{@link #onRestoreOrder}
     */
    private void restore(final String extra, String key, String value) {
        new OrderCall() {
            @Override
            void onResult(JSONObject result) {
                // A null result or a missing orders array produces no onRestoreOrder calls.
                JSONArray orders = result == null ? null : result.optJSONArray("orders");
                for (int i = 0; orders != null && i < orders.length(); i++) {
                    JSONObject order = orders.optJSONObject(i);
                    onRestoreOrder(order.optString("order_id"), order.optString("product_id"),
                            order.optString("product_name"), toCNY(order), extra);
                }
            }
        }.execute("restore", key, value);
    }

    @Override
    public void confirmOrder(final String orderId, String extra) {
        new OrderCall() {
            @Override
            void onResult(JSONObject result) {
                // Only logged: the game gets no message about confirmation.
                Log.i("SDKBridge", "confirmOrder " + orderId + ": " + result);
            }
        }.execute("confirm", "order_id", orderId);
    }

    @Override
    public void onRestoreOrder(String orderId, String itemId, String itemName, double CNY, String extra) {
        UnityPlayer.UnitySendMessage(SdkConfig.getInstance().unityObject, "onRestoreOrder",
                orderId + "|" + itemId + "|" + itemName + "|" + CNY + "|" + extra);
    }

    @Override
    public void clearPendingOrders(String params) {
        new OrderCall() {
            @Override
            void onResult(JSONObject result) {
                Log.i("SDKBridge", "clearPendingOrders: " + result);
            }
        }.execute("clear", "third_account", account());
    }

    /**
     * Builds a fresh OrderRequestInfo only to read third_account, so onRequestOrderInfo sees null
     * product fields here, and an account it never sets stays empty.
     */
    private String account() {
        OrderRequestInfo info = new OrderRequestInfo();
        onRequestOrderInfo(info);
        return info.third_account;
    }

    private static double toCNY(JSONObject order) {
        // The server's price is in cents: "600" gives 6.0, and a missing price gives 0.0.
        return Integer.parseInt(order.optString("price", "0")) / 100.0;
    }

    /**
     * 后台请求订单服务器，参数为：接口名, 键, 值, 键, 值...；结果（失败为null）在主线程交给{@link #onResult}
     */
    private abstract static class OrderCall extends AsyncTask<String, Void, JSONObject> {

        /**
         * Called once from onPostExecute on the main thread, with null for any failure.
         */
        abstract void onResult(JSONObject result);

        @Override
        protected JSONObject doInBackground(String... query) {
            try {
                // Example: execute("check", "order_id", "a b") builds
                // <orderServer>/check?order_id=a+b.
                StringBuilder url = new StringBuilder(SdkConfig.getInstance().getAppParam("orderServer"))
                        .append('/').append(query[0]);
                // Steps over pairs; a trailing key without a value is dropped, and a null value is
                // sent as empty.
                for (int i = 1; i + 1 < query.length; i += 2) {
                    url.append(i == 1 ? '?' : '&').append(query[i]).append('=')
                            .append(URLEncoder.encode(query[i + 1] == null ? "" : query[i + 1], "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                // Connect and read each time out after 10 seconds, raising an IOException that
                // ends as a null result.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                // Any status other than 200 counts as failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                // The body must be a JSON object; anything else throws JSONException and yields
                // null.
                return new JSONObject(out.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                Log.w("SDKBridge", "order server: " + query[0] + " failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            onResult(result);
        }
    }
}
