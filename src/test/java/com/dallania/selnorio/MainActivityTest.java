/*
 * Drives MainActivity's agent methods the way the Unity game calls them. Each outcome is checked
 * in three places: the messages UnityPlayer records, the static fields GamePlatform exposes
 * (account, calls, paymentResult, lastPayment), and the orders StandInServers holds. Every test
 * starts from user u1 signed in by signIn, with the recorded messages cleared so assertions see
 * only that test's own traffic. Asynchronous answers are awaited with settle, usually on a told
 * condition naming the exact bridge message expected, before the next call is made.
 */
package com.dallania.selnorio;

import static com.dallania.selnorio.Host.settle;
import static com.dallania.selnorio.Host.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GameUser;
import com.selnorio.plugin.utils.GamePluginDownload;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServers;

/** The game's calls into the bridge, through MainActivity's agents, as Unity makes them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returned by Host.device(); the order tests read and change orders on the order server
     * through it.
     */
    private StandInServers servers;
    private ActivityController<MainActivity> controller;
    private MainActivity game;

    @Before
    public void signIn() throws Exception {
        servers = Host.device();
        Host.runServices = false;
        // The account the platform signs in with; signIn expects its uid u1 to reach the game.
        GamePlatform.account = new GameUser("u1", "1700000000", "sign");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        // initSdk signs in asynchronously, so setup waits until onLogin(u1) has been sent before
        // any test body runs.
        game.initSdk();
        settle(told("SDKBridge.onLogin(u1)"));
        // Cleared so each test's assertions and lastArgument see only messages produced by that
        // test's own calls.
        UnityPlayer.messages.clear();
    }

    /**
     * Returns the text between the first '(' and the last character of the newest recorded
     * message, e.g. SDKBridge.onRequestOrder(order7) gives order7; it needs a non-empty message
     * list.
     */
    private static String lastArgument() {
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        return last.substring(last.indexOf('(') + 1, last.length() - 1);
    }

    @Test
    public void initSdkSignsInThroughTheChannel() {
        // The uid comes from the sign-in in signIn; both initSliderBar and enterGame must have
        // been called on the platform, and the latest toast is the sign-in text.
        assertEquals("u1", game.getUid(""));
        assertTrue(GamePlatform.calls.contains("initSliderBar") && GamePlatform.calls.contains("enterGame"));
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initFailureShowsToast() throws Exception {
        // Restarts the platform, removes the plugin archive and registers external storage with
        // 100 blocks but none free or available, so a fresh activity's initSdk cannot set up the
        // plugin.
        GamePlatform.restart();
        new File(GamePluginDownload.getPluginPath(), "game_plugin.apk").delete();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.initSdk();
        // The run ends in the init-error toast with no sign-in, so getUid falls back to empty.
        settle(() -> "初始化异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", other.getUid(""));
    }

    @Test
    public void failedOrEndedSignInSignsInAgainAndClearedAccountDropsUid() throws Exception {
        // Login answers 0, 22 and 24 each lead to a new sign-in, proven by a fresh onLogin(u1)
        // after the messages are cleared; answer 23 instead leaves the uid empty.
        for (int code : new int[]{0, 22, 24}) {
            UnityPlayer.messages.clear();
            GamePlatform.getInstance().answerLogin(code, null);
            settle(told("SDKBridge.onLogin(u1)"));
        }
        GamePlatform.getInstance().answerLogin(23, null);
        settle(() -> game.getUid("").isEmpty());
    }

    @Test
    public void resumeSignsInAgainWithoutUid() throws Exception {
        // Answer 23 drops the uid first, so the resume path has to sign in again.
        GamePlatform.getInstance().answerLogin(23, null);
        settle(() -> game.getUid("").isEmpty());
        GamePlatform.calls.clear();
        // A pause/resume cycle without a uid must call back2Game on the platform and end in
        // onLogin(u1).
        controller.pause().resume();
        settle(told("SDKBridge.onLogin(u1)"));
        assertTrue(GamePlatform.calls.contains("back2Game"));
    }

    @Test
    public void logoutAndSwitchUserAnswerThroughTheListener() throws Exception {
        // logout ends in a fresh sign-in of the same account; switchUser signs in whatever
        // GamePlatform.account holds, so swapping in u2 first lets the test tell the two answers
        // apart.
        game.logout("");
        settle(told("SDKBridge.onLogin(u1)"));
        GamePlatform.account = new GameUser("u2", "1700000001", "sign2");
        game.switchUser("");
        settle(told("SDKBridge.onLogin(u2)"));
        assertEquals("u2", game.getUid(""));
    }

    @Test
    public void payResultsReachTheGame() throws Exception {
        // paymentResult selects the platform's answer: 2 reaches the game as onPaySuccess with
        // order and product, 25 as onPayCancel and 7 as onPayFail.
        GamePlatform.paymentResult = 2;
        game.pay("o1", "gem", "Gem", "650", "iqiyi", "");
        settle(told("SDKBridge.onPaySuccess(o1|gem|)"));
        // lastPayment records what was sent to the platform, here 7,u1,o1, which carries the
        // signed-in uid and the order id.
        assertEquals("7,u1,o1", GamePlatform.lastPayment);
        GamePlatform.paymentResult = 25;
        game.pay("o2", "gem", "Gem", "100", "iqiyi", "");
        settle(told("SDKBridge.onPayCancel(o2|)"));
        GamePlatform.paymentResult = 7;
        game.pay("o3", "gem", "Gem", "100", "iqiyi", "");
        settle(told("SDKBridge.onPayFail(o3|)"));
    }

    @Test
    public void payWithoutUidSignsInInstead() throws Exception {
        GamePlatform.getInstance().answerLogin(23, null);
        settle(() -> game.getUid("").isEmpty());
        // With the uid cleared the activity is not payable, and pay signs in instead of paying, so
        // lastPayment stays null.
        assertFalse(game.isPayable());
        game.setUid(null, "");
        game.pay("o1", "gem", "Gem", "100", "iqiyi", "");
        settle(told("SDKBridge.onLogin(u1)"));
        assertNull(GamePlatform.lastPayment);
    }

    @Test
    public void ordersGoThroughTheOrderServer() throws Exception {
        // requestOrder creates a server order for the signed-in account; its id is read back from
        // the game's onRequestOrder message.
        game.requestOrder("gem", "Gem", "600", "iqiyi", "x");
        settle(() -> UnityPlayer.messages.toString().contains("onRequestOrder(order"));
        String id = lastArgument();
        assertEquals("u1", servers.order(id).get("third_account"));
        // Before the order is marked paid checkOrder reports onPayUnknown; afterwards
        // onPayCheckSuccess carries product, name and price, the 600 passed in coming back as 6.0.
        game.checkOrder(id, "e");
        settle(told("SDKBridge.onPayUnknown(" + id + "|e)"));
        servers.markPaid(id);
        game.checkOrder(id, "e");
        settle(told("SDKBridge.onPayCheckSuccess(" + id + "|gem|Gem|6.0|e)"));
        // Both restore calls report the paid order, each tagged with the extra argument it was
        // given.
        game.restoreAllOrders("all");
        settle(told("SDKBridge.onRestoreOrder(" + id + "|gem|Gem|6.0|all)"));
        game.restoreOrder(game, id, "one");
        settle(told("SDKBridge.onRestoreOrder(" + id + "|gem|Gem|6.0|one)"));
        // confirmOrder sets confirmed on the server's copy of the order.
        game.confirmOrder(id, "");
        settle(() -> Boolean.TRUE.equals(servers.order(id).get("confirmed")));
        UnityPlayer.messages.clear();
        // A second, unpaid order exists only to be removed by clearPendingOrders.
        game.requestOrder("gem", "Gem", "600", "iqiyi", "");
        settle(() -> UnityPlayer.messages.toString().contains("onRequestOrder(order"));
        String unpaid = lastArgument();
        game.clearPendingOrders("");
        settle(() -> servers.order(unpaid) == null);
        // After confirmation the paid order is no longer restored: the again tag never appears,
        // while checkOrder still finds it and the server keeps it.
        game.restoreAllOrders("again");
        game.checkOrder(id, "done");
        settle(told("SDKBridge.onPayCheckSuccess(" + id + "|gem|Gem|6.0|done)"));
        assertFalse(UnityPlayer.messages.toString().contains("again"));
        assertTrue(servers.order(id) != null);
    }

    @Test
    public void exitSignsOutThenConfirmsToTheGame() throws Exception {
        assertTrue(game.canShowExitDialog(""));
        // showExitDialog ends with onConfirmExit sent to the game; showExitConfirmDialog then
        // opens the activity's own alert.
        game.showExitDialog("");
        settle(told("SDKBridge.onConfirmExit()"));
        game.showExitConfirmDialog();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void toastLifecycleAdsDeviceIdAndPermissionsReachTheirAgents() throws Exception {
        game.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        game.onCreate("boot");
        game.onAdShow("ad1");
        game.onAdClick("ad1");
        assertEquals("a1b2c3d4e5f60708", game.getAndroiID());
        // Permission results are sent after the request code as name=granted pairs joined by |,
        // e.g. 7|android.permission.CAMERA=true|android.permission.READ_PHONE_STATE=false.
        game.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("[SDKBridge.onCreate(boot), SDKBridge.onAdShow(ad1), SDKBridge.onAdClick(ad1), "
                + "SDKBridge.onRequestPermissionsResult(7|android.permission.CAMERA=true"
                + "|android.permission.READ_PHONE_STATE=false)]", UnityPlayer.messages.toString());
    }
}
