package com.dallania.selnorio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.iqiyi.sdk.platform.GamePlatform;
import com.selnorio.plugin.utils.GamePluginDownload;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServers;

/** Plays the device's and Android's part for the start example and the tests. */
public class Host {

    /** Whether settle() starts the services the app asks for. */
    public static boolean runServices;
    /** The activities and services started so far. */
    public static final List<Object> launched = new ArrayList<>();

    /** The stand-in servers, a mounted card with room, both permissions granted, a device id, a new SDK session. */
    public static StandInServers device() throws Exception {
        StandInServers servers = StandInServers.start();
        // The server serves plugins from the directory that holds this archive.
        servers.pluginDir = serverPlugin().getParentFile();
        servers.forceUpdate = "0";
        servers.mobileSdkVersion = "6.5.0";
        servers.wrongMd5 = false;
        servers.downloadsFail = false;
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The free space registered here must be enough for the app's storage check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        // Removes local plugins so that every run starts without one; the directory must exist, or
        // listFiles returns null.
        for (File file : new File(GamePluginDownload.getPluginPath()).listFiles()) {
            file.delete();
        }
        GamePlatform.restart();
        runServices = true;
        launched.clear();
        // Cleared last, so nothing sent during setup counts toward a later told() check.
        UnityPlayer.messages.clear();
        return servers;
    }

    /** Runs the main thread, starting what the app asked Android to start, until the condition holds. */
    public static void settle(Callable<Boolean> until) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Polls every 10 ms for up to 20 s of real time, and each round advances the main looper
        // by 100 ms.
        for (long end = System.currentTimeMillis() + 20000; !until.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the game was told " + UnityPlayer.messages);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Activities are always built; services only while runServices is set, so a test can
            // hold them back.
            while ((intent = app.getNextStartedActivity()) != null) {
                launched.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get());
            }
            while (runServices && (intent = app.getNextStartedService()) != null) {
                // create() then startCommand with flags 0 and startId 1, as Android would for a
                // first start.
                launched.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1).get());
            }
        }
    }

    /** The last started activity or service of that class, or null. */
    public static <T> T last(Class<T> type) {
        // Searches newest first.
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (type.isInstance(launched.get(i))) {
                return type.cast(launched.get(i));
            }
        }
        return null;
    }

    /** The newer plugin archive on the update server. */
    public static File serverPlugin() {
        // The update.server.dir system property must be set for this path to resolve.
        return new File(System.getProperty("update.server.dir"), "game_plugin-10600.apk");
    }

    public static Callable<Boolean> told(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact match on the whole message, arguments included.
                return UnityPlayer.messages.contains(message);
            }
        };
    }
}
