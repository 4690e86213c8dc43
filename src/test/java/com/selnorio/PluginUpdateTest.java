/*
 * Runs GamePluginUpdateService against StandInServers and follows it into the update screens it
 * opens. Checks cover the plugin file on disk, the pingbacks the server received,
 * NotificationManager notifications and attempts to exit the process. Each test begins with the
 * shipped archive copied to the plugin path, a notify hook that counts callOn, and a security
 * manager that counts and blocks System.exit; tearDown clears that manager again.
 */
package com.selnorio;

import static com.dallania.selnorio.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dallania.selnorio.Host;
import com.dallania.selnorio.MainActivity;
import com.pps.dynamicload.library.R;
import com.selnorio.plugin.GamePluginUpdateActivity;
import com.selnorio.plugin.GamePluginUpdateService;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GamePluginDownload;
import com.selnorio.plugin.utils.NotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServers;

/** The update service, the update screens it opens, and their pingbacks. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

    private StandInServers servers;
    private File plugin;
    private final AtomicInteger exits = new AtomicInteger();
    private final AtomicInteger notified = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        servers = Host.device();
        GameConfigs.GAMEID = "6281";
        plugin = new File(GamePluginDownload.getPluginPath(), GameConfigs.PLUGIN_FILE_NAME + ".apk");
        // The installed plugin's MD5 is what an update has to change, or keep when its checks
        // fail.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("game_plugin.apk")) {
            Files.copy(in, plugin.toPath());
        }
        // Registers, after removeNotify, a hook whose callOn raises notified.
        NotificationManager.getInstance().removeNotify();
        NotificationManager.getInstance().addNotify(new NotificationManager.Notify() {
            @Override
            public void callOn() {
                notified.incrementAndGet();
            }

            @Override
            public void callOff() {
            }
        });
        // The host ends the process on System.exit; here the exit is stopped and counted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing SecurityException turns System.exit into an exception back in the
                // caller, after the count has been raised.
                exits.incrementAndGet();
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
    }

    /**
     * Creates the service and waits until it stops itself, which marks the end of an update round.
     */
    private void runService() throws Exception {
        GamePluginUpdateService service = Robolectric.buildService(GamePluginUpdateService.class).create().get();
        settle(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Takes alternating key and value arguments and is true when one received pingback matches
     * every pair, e.g. yx_func 31 with fail_type 15 must both sit in the same map.
     */
    private boolean pingback(String... fields) {
        for (Map<String, String> pingback : servers.pingbacks) {
            boolean all = true;
            for (int i = 0; i < fields.length; i += 2) {
                all &= fields[i + 1].equals(pingback.get(fields[i]));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private String md5(File file) {
        return GamePluginDownload.getFileMD5(file);
    }

    @Test
    public void serviceReplacesPluginWithNewerOneAndStopsWhenNoneIsNewer() throws Exception {
        // A newer plugin on the server replaces the installed one, and its pingbacks reach the
        // server.
        runService();
        assertEquals(md5(Host.serverPlugin()), md5(plugin));
        settle(() -> pingback("yx_func", "30", "update_type", "2"));
        assertTrue(pingback("yx_func", "29", "update_type", "2", "update_cont", "1"));

        String updated = md5(plugin);
        // With an empty plugin directory nothing newer exists: the file stays as updated and no
        // activity is launched.
        servers.pluginDir = Files.createTempDirectory("empty").toFile();
        runService();
        assertEquals(updated, md5(plugin));
        assertTrue(Host.launched.isEmpty());
    }

    @Test
    public void failedChecksKeepTheOldPlugin() throws Exception {
        // Three failing rounds: a wrong MD5, a mismatched SDK version, and a file named as version
        // 10700 that holds the server's usual archive; none changes the installed plugin.
        String old = md5(plugin);
        servers.wrongMd5 = true;
        runService();
        settle(() -> pingback("yx_func", "31", "fail_type", "15"));
        servers.wrongMd5 = false;
        servers.mobileSdkVersion = "6.4.0";
        runService();
        settle(() -> pingback("yx_func", "31", "fail_type", "17"));
        servers.pingbacks.clear();
        servers.mobileSdkVersion = "6.5.0";
        servers.pluginDir = Files.createTempDirectory("mislabelled").toFile();
        Files.copy(Host.serverPlugin().toPath(), new File(servers.pluginDir, "game_plugin-10700.apk").toPath());
        runService();
        settle(() -> pingback("yx_func", "31", "fail_type", "17"));
        assertEquals(old, md5(plugin));
    }

    /**
     * Sets forceUpdate to 1 so the service opens GamePluginUpdateActivity, and returns the newest
     * such screen once it exists.
     */
    private GamePluginUpdateActivity forcedUpdateScreen() throws Exception {
        servers.forceUpdate = "1";
        runService();
        settle(() -> Host.last(GamePluginUpdateActivity.class) != null);
        return Host.last(GamePluginUpdateActivity.class);
    }

    @Test
    public void forcedUpdateShowsVersionsAndCancelFinishes() throws Exception {
        GamePluginUpdateActivity screen = forcedUpdateScreen();
        // The screen gets the URL of version 10600, shown as 1.6.0 beside the current 1.5.0.
        assertEquals(servers.base() + "/plugin/game_plugin-10600.apk", screen.getIntent().getStringExtra("url"));
        assertEquals("1.6.0", ((TextView) screen.findViewById(R.id.update_version_No)).getText().toString());
        assertEquals("1.5.0", ((TextView) screen.findViewById(R.id.cur_version_No)).getText().toString());
        settle(() -> pingback("yx_func", "118", "update_type", "1"));
        // Cancel finishes the screen and calls the notify hook once.
        screen.findViewById(R.id.button_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1, notified.get());
        settle(() -> pingback("yx_func", "120", "l_p_choice", "54"));
    }

    @Test
    public void updateFailsOnNetworkErrorThenRetrySucceedsAndRelaunches() throws Exception {
        GamePluginUpdateActivity screen = forcedUpdateScreen();
        // A failed download shows the retry view; retrying with working downloads installs the
        // server's archive, shows 100％, makes one counted exit attempt and relaunches
        // MainActivity.
        servers.downloadsFail = true;
        screen.findViewById(R.id.button_ensure).performClick();
        settle(() -> screen.findViewById(R.id.update_fail_retry) != null);
        assertTrue(pingback("yx_func", "119", "l_p_choice", "54"));
        servers.downloadsFail = false;
        screen.findViewById(R.id.update_fail_retry).performClick();
        settle(() -> exits.get() == 1);
        assertEquals(md5(Host.serverPlugin()), md5(plugin));
        assertEquals("100％", ((TextView) screen.findViewById(R.id.updating_progress_text)).getText().toString());
        assertEquals(1, notified.get());
        settle(() -> Host.last(MainActivity.class) != null);
        assertTrue(pingback("yx_func", "119", "l_p_choice", "55"));
    }

    @Test
    public void updateFailsOnVerifyErrorAndCancelFinishes() throws Exception {
        // With a wrong MD5 the download fails verification, and the fail-cancel button finishes
        // the screen.
        servers.wrongMd5 = true;
        GamePluginUpdateActivity screen = forcedUpdateScreen();
        screen.findViewById(R.id.button_ensure).performClick();
        settle(() -> screen.findViewById(R.id.update_fail_cancel) != null);
        screen.findViewById(R.id.update_fail_cancel).performClick();
        assertTrue(screen.isFinishing());
        settle(() -> pingback("yx_func", "120", "l_p_choice", "55"));
        assertTrue(pingback("yx_func", "31", "fail_type", "15", "update_type", "1"));
    }
}
