package com.iqiyi.sdk.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.iqiyi.sdk.listener.LoginListener;
import com.iqiyi.sdk.listener.PayListener;
import com.selnorio.BasePlatform;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.PingBackController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the channel's sign-in and billing SDK, which is not rebuilt. initPlatform runs the project's own
 * plugin bootstrap (BasePlatform); loadPlugin only checks that the plugin archive is a readable APK. Sign-in and
 * billing answer on the main thread, like the SDK's screens would:
 * <ul>
 * <li>login: 1 with {@link #account} once one is set (by a test or the start example); with none the login screen
 * stays open and nothing answers;</li>
 * <li>logout: 24; change account: 23, then the login above;</li>
 * <li>payment: {@link #paymentResult}, unpaid (0, failed) unless a test's own call sets 2 (paid) or 25 (cancelled).</li>
 * </ul>
 */
public class GamePlatform extends BasePlatform {

    private static GamePlatform instance;

    public static GameUser account;
    public static int paymentResult = 0;
    /** The last payment asked for: money (yuan), uid, orderId. */
    public static String lastPayment;
    /** The SDK screens the game asked for: back2Game, initSliderBar, enterGame. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private final List<LoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private final List<PayListener> payListeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized GamePlatform getInstance() {
        if (instance == null) {
            instance = new GamePlatform();
        }
        return instance;
    }

    /** For tests and the start example: a new SDK session, as after the app's process restarts. */
    public static synchronized void restart() {
        instance = null;
        account = null;
        paymentResult = 0;
        lastPayment = null;
        calls.clear();
    }

    public void initPlatform(Activity activity, String gameId, GamePlatformInitListener initListener) {
        GameConfigs.GAMEID = gameId;
        listener = initListener;
        PingBackController.getInstance().beginInitPB(activity);
        startPermissionsActivity(activity);
    }

    @Override
    protected boolean loadPlugin(Activity activity, String key, File mFile) {
        return mFile.isFile() && activity.getPackageManager().getPackageArchiveInfo(mFile.getPath(), 0) != null;
    }

    public void back2Game(Activity activity) {
        calls.add("back2Game");
    }

    public void initSliderBar(Activity activity) {
        calls.add("initSliderBar");
    }

    public void enterGame(Activity activity) {
        calls.add("enterGame");
    }

    public void addLoginListener(LoginListener loginListener) {
        loginListeners.add(loginListener);
    }

    public void addPaymentListener(PayListener payListener) {
        payListeners.add(payListener);
    }

    public void iqiyiUserLogin(Activity activity) {
        if (account != null) {
            answerLogin(1, account);
        }
    }

    public void iqiyiUserLogout(Activity activity) {
        answerLogin(24, null);
    }

    public void iqiyiChangeAccount(Activity activity) {
        answerLogin(23, null);
        iqiyiUserLogin(activity);
    }

    public void iqiyiPayment(Activity activity, int money, String uid, String orderId) {
        lastPayment = money + "," + uid + "," + orderId;
        final int result = paymentResult;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (PayListener payListener : payListeners) {
                    payListener.paymentResult(result);
                }
            }
        });
    }

    /** Sends a sign-in code to the registered listeners, as the SDK does. */
    public void answerLogin(final int code, final GameUser user) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (LoginListener loginListener : loginListeners) {
                    loginListener.loginResult(code, user);
                }
            }
        });
    }
}
