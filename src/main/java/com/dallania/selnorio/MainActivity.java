/*
 * Connects the bridge activity to the iQiyi game platform for login, payment and exit. initAgent
 * replaces the login, pay, order and lifecycle agents with ones that call GamePlatform, while
 * statistics and ads keep the base placeholders. initSdk runs the base setup first; its empty
 * params make the login and pay agents skip listener registration. It then initializes the
 * platform, and on success registers both listeners with "init" and starts a login.
 */
package com.dallania.selnorio;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.lifecycle.BaseLifeCycleAgent;
import com.dallania.sdkbridge.login.BaseLoginAgent;
import com.dallania.sdkbridge.order.BaseOrderAgent;
import com.dallania.sdkbridge.order.OrderRequestInfo;
import com.dallania.sdkbridge.pay.BasePayAgent;
import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;
import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GamePlatformInitListener;
import com.iqiyi.sdk.platform.GameUser;

public class MainActivity extends BasePlayerActivity {

    /**
     * Shared by the callbacks and onResume: exit is set by showExitDialog, isLogingin blocks a
     * second login while one is pending, inited marks platform setup, and loginInited marks
     * listener registration.
     */
    boolean exit = false;
    boolean isLogingin = false;
    boolean inited = false;
    boolean loginInited;


    @Override
    public void initSdk() {
        super.initSdk();
        runOnUiThread(new Runnable()
        {

            @Override
            public void run() {
                //初始化sdk
                GamePlatform.getInstance().initPlatform(MainActivity.this, SdkConfig.getInstance().getAppParam("gameId"), new GamePlatformInitListener() {
                    @Override
                    public void onSuccess() {
                        inited = true;
                        //初始化登录
                        initLogin("init");
                        //初始化支付
                        initPay("init");
                        // initLogin, initPay and login all pass through runOnUiThread, so they run
                        // in this order and the login listener exists before the login starts.
                        login("");
                    }

                    @Override
                    public void onFail(String s) {
                        Toast.makeText(MainActivity.this, "初始化异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(inited) {
            GamePlatform.getInstance().back2Game(this);
        }
        // Re-login on resume only when the listener is registered, no login is pending, and getUid
        // returns null or empty, for example after result code 23 cleared the uid.
        if(loginInited&&!isLogingin&&(getUid("")==null||getUid("").equals("")))
        {
            Log.i("SDKBridge","login when resume:"+isLogingin);
            login("");
        }
    }

    @Override
    public void initAgent() {
        super.initAgent();
        loginAgent= new BaseLoginAgent(){

            @Override
            public void initLogin(String params) {
                // The base initSdk passes an empty string, which is skipped; only a non-empty
                // value such as "init" registers the listener and sets loginInited.
                if(!"".equals(params)) {
                    GamePlatform.getInstance().addLoginListener(new LoginListener() {
                        @Override
                        public void loginResult(int code, GameUser user) {
                            isLogingin=false;
                            // Code 1 with a user stores the uid and reports it through onLogin.
                            // Code 24 confirms exit if exit is set and retries otherwise. Codes 0
                            // and 22 retry, code 23 clears the uid, and any other code only clears
                            // isLogingin.
                            if (code == 1 && user != null) {
                                //悬浮按钮初始化
                                GamePlatform.getInstance().initSliderBar(MainActivity.this);
                                //用户登陆成功
                                GamePlatform.getInstance().enterGame(MainActivity.this);
                                Log.i("SDKBridge", "uid: " + user.uid + "  time" + user.timestamp + "  sign" + user.sign);
                                setUid(user.uid,"");
                                onLogin(user.uid);
                                Toast.makeText(MainActivity.this,"登陆成功",Toast.LENGTH_SHORT).show();



                            } else if (code == 24) {
                                if(exit)
                                {
                                    Log.i("SDKBridge","Comfirn exit");
                                    onConfirmExit("");

                                }
                                else {
                                    Log.i("SDKBridge","Try login");
                                    login("");
                                }
                            } else if (code == 0 || code == 22) {
                                Log.i("SDKBridge","login fail");
                                login("");
                            } else if (code == 23) {
                                setUid("","");
                            }
                        }
                    });
                    loginInited=true;
                }
            }

            @Override
            public void login(String params) {
                isLogingin=true;
                GamePlatform.getInstance().iqiyiUserLogin(MainActivity.this);
                }
            @Override
            public void logout(String params) {
                GamePlatform.getInstance().iqiyiUserLogout(MainActivity.this);

            }

            @Override
            public void switchUser(String params) {
                GamePlatform.getInstance().iqiyiChangeAccount(MainActivity.this);

            }

        };

        payAgent = new BasePayAgent() {


            // These fields keep the last doPay arguments for the payment listener, which receives
            // only a result code; a second doPay before the first result overwrites them.
            double CNY=0.0;
            String orderId;
            String itemId;
            String itemName;


            @Override
            public void initPay(String params) {
                if(!"".equals(params)) {
                    GamePlatform.getInstance().addPaymentListener(new PayListener() {
                        @Override
                        public void paymentResult(int resultCode) {
                            // 2 充值成功,25 充值取消,其余为充值失败
                            if (resultCode == 2) {
                                System.out.println("充值成功");
                                Toast.makeText(MainActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                                onPaySuccess(orderId,itemId,"");
                            } else if(resultCode==25){
                                System.out.println("充值取消");
                                Toast.makeText(MainActivity.this, "充值取消", Toast.LENGTH_SHORT).show();
                                onPayCancel(orderId,"");

                            } else {
                                System.out.println("充值失败");
                                Toast.makeText(MainActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                                onPayFail(orderId,"");
                            }

                        }
                    });
                }
            }

            @Override
            public void doPay(String orderId, String itemId, String itemName, String CurrencyForCent, String buyChannel, String params) {
                this.orderId=orderId;
                this.itemId=itemId;
                this.itemName=itemName;
                // The cent string becomes a decimal amount and is rounded half up to a whole
                // number for the platform: "650" gives 6.5 and then 7, and "1999" gives 19.99 and
                // then 20. A non-numeric string makes parseInt throw before the platform is
                // called.
                this.CNY=Integer.parseInt(CurrencyForCent)/100.0;
                GamePlatform.getInstance().iqiyiPayment(MainActivity.this,(int)(Math.round(CNY)), MainActivity.this.getUid(""),orderId);
            }


            @Override
            public boolean isPayable() {
                return !TextUtils.isEmpty(MainActivity.this.getUid(""));
            }

            @Override
            public void onUnPayable() {

                MainActivity.this.login("");
            }
        };

        orderAgent = new BaseOrderAgent(){
            @Override
            public void initOrder(String params) {}

            @Override
            public void onRequestOrderInfo(OrderRequestInfo requestInfo) {
                requestInfo.third_account =MainActivity.this.getUid("");
            }
        };
        lifeCycleAgent = new BaseLifeCycleAgent(){
            @Override
            public boolean canShowExitDialog(String params) {
                // Exit is always offered. showExitDialog sets exit and logs out, and if the login
                // listener then gets code 24, it calls onConfirmExit instead of logging in again.
                return true;
            }

            @Override
            public void showExitDialog(String params) {

                exit = true;
                Log.i("UNITY","try exit");
                MainActivity.this.logout("");

            }
        };

    }
}
