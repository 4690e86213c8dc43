/*
 * Bridges a Unity player activity to six pluggable agents for ads, orders, payment, login,
 * statistics and lifecycle. onCreate calls initAgent, which fills each agent field with a
 * placeholder whose overridden methods do nothing or return false. Subclasses override initAgent
 * to swap in real agents, and initSdk then initializes them. Each interface method forwards to the
 * matching agent through its getter: void calls are wrapped in runOnUiThread, while
 * value-returning queries run directly on the caller's thread. The agent that handles a call is
 * whichever one the field holds when the call runs.
 */
package com.dallania.sdkbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.dallania.sdkbridge.ad.BaseAdAgent;
import com.dallania.sdkbridge.ad.IAdAgent;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.lifecycle.BaseLifeCycleAgent;
import com.dallania.sdkbridge.lifecycle.ILifeCycleAgent;
import com.dallania.sdkbridge.login.BaseLoginAgent;
import com.dallania.sdkbridge.login.ILoginAgent;
import com.dallania.sdkbridge.order.BaseOrderAgent;
import com.dallania.sdkbridge.order.IOrderAgent;
import com.dallania.sdkbridge.order.OrderRequestInfo;
import com.dallania.sdkbridge.pay.BasePayAgent;
import com.dallania.sdkbridge.pay.IPayAgent;
import com.dallania.sdkbridge.statistic.BaseStatisticsAgent;
import com.dallania.sdkbridge.statistic.IStatisticsAgent;
import com.dallania.sdkbridge.util.PermissionUtil;
import com.unity3d.player.UnityPlayerActivity;

public class BasePlayerActivity extends UnityPlayerActivity implements IAdAgent,IOrderAgent,IPayAgent,ILoginAgent,IStatisticsAgent,ILifeCycleAgent {
    /**
     * Agent fields are protected so a subclass's initAgent can replace them; each stays null until
     * onCreate has run initAgent.
     */
    protected ILoginAgent loginAgent;
    protected IPayAgent payAgent;
    protected IOrderAgent orderAgent;
    protected ILifeCycleAgent lifeCycleAgent;
    protected IStatisticsAgent statisticsAgent;
    protected IAdAgent adAgent;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Agents are created only here, after the Unity player activity's own setup, so initSdk or
       // any forwarding method used before onCreate would hit null fields. Because initAgent is
       // overridable, a subclass version runs here instead.
       initAgent();
   }
    /**
     * Shows a two-button dialog asking whether to quit the game. It can be called from any thread
     * because the dialog is built inside runOnUiThread. Confirming finishes the activity and then
     * ends the whole process, while cancelling only dismisses the dialog.
     */
    public void showExitConfirmDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BasePlayerActivity.this)
                        .setTitle("提示")
                        .setMessage("确认退出游戏吗?")
                        .setPositiveButton("确认",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                finish();
                                // System.exit stops the process right after finish, so onDestroy
                                // and later lifecycle callbacks may not get to run.
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        });

    }
    /**
     * Initializes each agent with empty params in a fixed order: pay, order, statistics, ad, then
     * login. It calls the agent fields directly rather than the activity's forwarding methods, so
     * these calls run synchronously on the caller's thread and need onCreate to have built the
     * agents. Statistics is the only agent given a real id, which it reads from the SdkConfig
     * singleton.
     */
    public void initSdk(){
        payAgent.initPay("");
        orderAgent.initOrder("");
        statisticsAgent.initStatistics(SdkConfig.getInstance().statisticsId,"");
        adAgent.initAd("");
        loginAgent.initLogin("");

    }

    /**
     * Builds placeholder agents: every overridden method is empty, and isPayable, canShowAd and
     * canShowExitDialog return false, so purchases, ads and the exit dialog all report as
     * unavailable until a subclass replaces them. Methods not overridden here, such as the on*
     * callbacks, setUid and getUid, fall through to the Base* classes. A subclass override should
     * call super first and then reassign only the fields it needs.
     */
    public void initAgent(){
        payAgent= new BasePayAgent(){
            @Override
            public void initPay(String params) {}
            @Override
            public void doPay(String orderId, String itemId, String itemName, String CurrencyForCent, String buyChannel, String params) {}
            @Override
            public boolean isPayable() {
                return false;
            }
            @Override
            public void onUnPayable() {}
            };

        orderAgent = new BaseOrderAgent(){
            @Override
            public void initOrder(String params) {
            }
            @Override
            public void onRequestOrderInfo(OrderRequestInfo requestInfo) {}

        };

        statisticsAgent = new BaseStatisticsAgent(){
            @Override
            public void initStatistics(String statisticsId,String params){
            }
            @Override
            public void logPay(String orderId, String itemId, String itemName, double CNY, String channel, String extra) {}
            @Override
            public void logBuyVirtualProduct(String itemId, String itemName, String extra) {}
            @Override
            public void logConsumnVirtualProduct(String itemId, String itemName, String extra) {}
            @Override
            public void logEvent(String category, String action, String label, long value) {}
        };

        adAgent = new BaseAdAgent(){
            @Override
            public void initAd(String params){

            }
            @Override
            public void loadAd(String adId, String params) {}
            @Override
            public void showAd(String adId, String params) {}
            @Override
            public boolean canShowAd(String adId, String params) {
                return false;
            }
        };
        loginAgent = new BaseLoginAgent(){
            @Override
            public void initLogin(String params){

            }
            @Override
            public void login(String params) {}
            @Override
            public void logout(String params) {}
            @Override
            public void switchUser(String params) {}
        };

        lifeCycleAgent = new BaseLifeCycleAgent(){
            @Override
            public boolean canShowExitDialog(String params){
                return false;
            }
        };
    }

    @Override
    public IAdAgent getAdAgent(){ return adAgent; }

    /**
     * runOnUiThread runs the task at once when the caller is already on the UI thread and queues
     * it otherwise, so a call from another thread, such as Unity's, returns before the agent acts.
     * Every void method below uses the same wrapping, and params is final so the anonymous
     * Runnable can capture it.
     */
    @Override
    public void initAd(final String params) {
        // 推到主线程执行
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().initAd(params);
            }
        });
    }

    @Override
    public void loadAd(final String adId,final String params) {
        // 推到主线程执行
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().loadAd(adId,params);
            }
        });
    }

    @Override
    public void showAd(final String adId,final String params) {
        // 推到主线程执行
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().showAd(adId,params);
            }
        });
    }

    @Override
    public boolean canShowAd(String adId,String params){
        return getAdAgent().canShowAd(adId,params);
    }

    /**
     * The placeholder ad agent does not override onAdShow, onAdClose, onAdComplete or onAdClick,
     * so these calls reach BaseAdAgent's own versions.
     */
    @Override
    public void onAdShow(final String adId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().onAdShow(adId);
            }
        });
    }

    @Override
    public void onAdClose(final String adId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().onAdClose(adId);
            }
        });
    }

    @Override
    public void onAdComplete(final String adId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().onAdComplete(adId);
            }
        });
    }

    @Override
    public void onAdClick(final String adId) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getAdAgent().onAdClick(adId);
            }
        });
    }

    @Override
    public ILoginAgent getLoginAgent(){
        return loginAgent;
    }

    @Override
    public void setUid(String uid, String params) { getLoginAgent().setUid(uid,params); }

    @Override
    public String getUid(String params){ return  getLoginAgent().getUid(params); }

    @Override
    public void initLogin(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().initLogin(params);
            }
        });
    }

    @Override
    public void login(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().login(params);
            }
        });
    }

    @Override
    public void onLogin(final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().onLogin(params);
            }
        });
    }

    @Override
    public void logout(final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().logout(params);
            }
        });
    }

    @Override
    public void onLogout(final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().onLogout(params);
            }
        });
    }

    @Override
    public void switchUser(final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().switchUser(params);
            }
        });
    }

    @Override
    public void onSwitchUser(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoginAgent().onSwitchUser(params);
            }
        });
    }

    @Override
    public IOrderAgent getOrderAgent(){
        return orderAgent;
    }

    @Override
    public void initOrder(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().initOrder(params);
            }
        });
    }

    @Override
    public void restoreAllOrders(final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().restoreAllOrders(params);
            }
        });
    }

    @Override
    public void requestOrder(final String productId, final String productName, final String price, final String payChannel, final String extra)
    {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().requestOrder(productId,productName,price,payChannel,extra);
            }
        });
    }

    @Override
    public void doRequestOrder(final String productId, final String productName, final String price, final String payChannel, final String extra) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().doRequestOrder(productId,productName,price,payChannel,extra);
            }
        });
    }

    @Override
    public void onRequestOrderInfo(final OrderRequestInfo requestInfo) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().onRequestOrderInfo(requestInfo);
            }
        });
    }

    @Override
    public void checkOrder(final String orderId ,final String extra) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().checkOrder(orderId,extra);
            }
        });
    }

    @Override
    public void restoreOrder(final Activity parent, final String orderId, final String extra) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().restoreOrder(parent,orderId,extra);
            }
        });
    }

    @Override
    public void confirmOrder(final String orderId, final String extra) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().confirmOrder(orderId,extra);
            }
        });
    }

    @Override
    public void  onRestoreOrder(final String orderId, final String itemId, final String itemName,double CNY, String extra){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().onRestoreOrder(orderId,itemId,itemName,CNY,extra);
            }
        });
    }

    @Override
    public void clearPendingOrders(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getOrderAgent().clearPendingOrders(params);
            }
        });
    }
    @Override
    public IPayAgent getPayAgent(){
        return payAgent;
    }

    @Override
    public void initPay(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().initPay(params);
            }
        });
    }

    @Override
    public boolean isPayable() { return  getPayAgent().isPayable(); }

    @Override
    public void onUnPayable() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().onUnPayable();
            }
        });
    }

    @Override
    public void pay(final String orderId, final String itemId, final String itemName, final String CurrencyForCent, final String buyChannel, final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().pay(orderId,itemId,itemName,CurrencyForCent,buyChannel,params);
            }
        });
    }

    @Override
    public void doPay(final String orderId, final String itemId, final String itemName, final String CurrencyForCent, final String buyChannel, final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().doPay(orderId,itemId,itemName,CurrencyForCent,buyChannel,params);
            }
        });
    }

    @Override
    public void onPaySuccess(final String orderId, final String itemId, final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().onPaySuccess(orderId,itemId,params);
            }
        });
    }

    @Override
    public void onPayUnknown(final String orderId, final String params) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().onPayUnknown(orderId,params);
            }
        });
    }

    @Override
    public void onPayFail(final String orderId, final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().onPayFail(orderId,params);
            }
        });
    }

    @Override
    public void onPayCancel(final String orderId, final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().onPayCancel(orderId,params);
            }
        });
    }

    @Override
    public void onPayCheckSuccess(final String orderId, final String itemId, final String itemName, final double CNY, final String extra){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPayAgent().onPayCheckSuccess(orderId,itemId,itemName,CNY,extra);
            }
        });
    }
    @Override
    public IStatisticsAgent getStatisticsAgent(){
        return this.statisticsAgent;
    }
    @Override
    public void initStatistics(final String statisticsId,final String extra){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getStatisticsAgent().initStatistics(statisticsId,extra);
            }
        });
    }

    @Override
    public void logPay(final String orderId, final String itemId, final String itemName, final double CNY, final String channel, final String extra){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getStatisticsAgent().logPay(orderId,itemId,itemName,CNY,channel,extra);
            }
        });
    }

    @Override
    public void logBuyVirtualProduct(final String itemId, final String itemName, final String extra){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getStatisticsAgent().logBuyVirtualProduct(itemId,itemName,extra);
            }
        });
    }

    @Override
    public void logConsumnVirtualProduct(final String itemId, final String itemName, final String extra){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getStatisticsAgent().logConsumnVirtualProduct(itemId,itemName,extra);
            }
        });
    }

    @Override
    public void logEvent(final String category, final String action, final String label, final long value){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getStatisticsAgent().logEvent(category,action,label,value);
            }
        });
    }

    @Override
    public ILifeCycleAgent getLifeCycleAgent(){
        return this.lifeCycleAgent;
    }

    @Override
    public void onCreate(final String params) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLifeCycleAgent().onCreate(params);
            }
        });
    }

    @Override
    public void showExitDialog(final String params){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLifeCycleAgent().showExitDialog(params);
            }
        });
    }

    @Override
    public boolean canShowExitDialog(String params){
        return getLifeCycleAgent().canShowExitDialog(params);
    }

    @Override
    public void onConfirmExit(final String params){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLifeCycleAgent().onConfirmExit(params);
            }
        });
    }

    @Override
    public void toast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLifeCycleAgent().toast(msg);
            }
        });
    }
    /**
     * Reads the device's ANDROID_ID from secure settings through this activity's content resolver,
     * logs it under the tag Unity, and returns it unchanged.
     */
    public String getAndroiID(){
        String androidid= Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        Log.i("Unity",androidid);
        return androidid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The framework's handling runs first, then PermissionUtil receives this activity together
        // with the request code and results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }
}
