/*
 * Drives the bridge through one purchase in order: initSdk and login, requestOrder, a failed pay,
 * the server marking the order paid, checkOrder and confirmOrder. After each call Host.settle
 * polls the recorded UnityPlayer.messages, or server state, until the expected outcome appears.
 */
package com.dallania.selnorio;

import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GameUser;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.StandInServers;

/**
 * The start: Android (Robolectric) creates MyApplication and MainActivity with the stand-in servers on loopback; this
 * class plays the game's part, as Unity's scripts call the bridge, and prints what the game is told.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServers servers = Host.device();
        // The uid 10001 is what the onLogin message below must carry; the second field is the
        // current time in seconds.
        GamePlatform.account = new GameUser("10001", String.valueOf(System.currentTimeMillis() / 1000), "signed");
        final MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity created, game object " + game.getClass().getName());

        System.out.println("game: initSdk()");
        game.initSdk();
        Host.settle(Host.told("SDKBridge.onLogin(10001)"));

        System.out.println("game: requestOrder(gem_60, 60 gems, 600 cents, iqiyi)");
        game.requestOrder("gem_60", "60 gems", "600", "iqiyi", "");
        Host.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches an onRequestOrder message whose id begins with order, so a failed
                // request, sent with an empty id, keeps waiting.
                return UnityPlayer.messages.toString().contains("onRequestOrder(order");
            }
        });
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        // Messages read Object.method(argument), so the id lies between the first '(' and the last
        // character; for SDKBridge.onRequestOrder(order7) it is order7.
        String orderId = last.substring(last.indexOf('(') + 1, last.length() - 1);

        System.out.println("game: pay(" + orderId + ") - the billing stand-in answers unpaid");
        game.pay(orderId, "gem_60", "60 gems", "600", "iqiyi", "");
        Host.settle(Host.told("SDKBridge.onPayFail(" + orderId + "|)"));
        System.out.println("channel asked to charge (yuan, uid, order): " + GamePlatform.lastPayment);

        System.out.println("order server: the channel's payment notice marks " + orderId + " paid; game: checkOrder");
        servers.markPaid(orderId);
        game.checkOrder(orderId, "");
        // 6.0 is the price 600 divided by 100; the fields follow checkOrder's
        // id|product|name|price|extra layout with an empty extra.
        Host.settle(Host.told("SDKBridge.onPayCheckSuccess(" + orderId + "|gem_60|60 gems|6.0|)"));
        game.confirmOrder(orderId, "");
        // confirmOrder only logs, so this waits on the server's confirmed flag instead of a game
        // message.
        Host.settle(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Boolean.TRUE.equals(servers.order(orderId).get("confirmed"));
            }
        });
        System.out.println("pingbacks received: " + servers.pingbacks.size());
        System.out.println("the game was told: " + UnityPlayer.messages);
    }
}
