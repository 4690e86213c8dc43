/*
 * Runs the plugin bootstrap behind GamePlatform.initPlatform and downloadPlugin and checks the
 * result each run reports to listener: ok or a failure message. The tests follow the archive file
 * at plugin and the MD5, SDK version and version code that GamePluginDownload stores for it. They
 * cover copying the shipped archive, reusing an unchanged copy, download with its MD5 check, a
 * load failure, missing storage space and a denied permission.
 */
package com.selnorio;

import static com.dallania.selnorio.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dallania.selnorio.Host;
import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GamePlatformInitListener;
import com.iqiyi.sdk.platform.PermissionCheckActivity;
import com.selnorio.plugin.GamePluginUpdateService;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GamePluginDownload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServers;

/** The plugin bootstrap that GamePlatform.initPlatform starts: permission check, copy, download, load. */
@RunWith(RobolectricTestRunner.class)
public class PluginBootstrapTest {

    private StandInServers servers;
    private Activity game;
    private File plugin;
    /**
     * A thread-safe list, so callbacks from another thread and the test's polling can share it.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final GamePlatformInitListener listener = new GamePlatformInitListener() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onFail(String msg) {
            results.add(msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        servers = Host.device();
        Host.runServices = false;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The archive the bootstrap writes and loads.
        plugin = new File(GamePluginDownload.getPluginPath(), GameConfigs.PLUGIN_FILE_NAME + ".apk");
    }

    /**
     * Clears earlier results, starts the bootstrap for game id 6281 and waits for the first
     * listener result.
     */
    private void init() throws Exception {
        results.clear();
        GamePlatform.getInstance().initPlatform(game, "6281", listener);
        settle(() -> !results.isEmpty());
    }

    @Test
    public void copiesShippedArchiveThenLoadsItUnlessItsChecksFail() throws Exception {
        // A first run copies the shipped archive, stores its MD5, SDK version 6.5.0 and version
        // code 10500, and starts GamePluginUpdateService.
        init();
        assertEquals("[ok]", results.toString());
        assertEquals(GamePluginDownload.getFileMD5(plugin), GamePluginDownload.getPluginMd5(game));
        assertEquals("6.5.0", GamePluginDownload.getPluginSdkVersion(game));
        assertEquals("10500", GamePluginDownload.getPluginVersionCode(game));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GamePluginUpdateService.class.getName(), service.getComponent().getClassName());

        // Setting the modified time to 1000 shows whether the copy is rewritten: an unchanged run
        // leaves it at 1000.
        plugin.setLastModified(1000);
        init();
        assertEquals(1000, plugin.lastModified());
        String md5 = GamePluginDownload.getPluginMd5(game);
        // Each fault spoils one stored value (MD5, SDK version or version code); any one makes the
        // next run copy the archive again, moving its time off 1000, while still ending with ok.
        Runnable[] faults = {
            () -> GamePluginDownload.savePluginMd5(game, "0123", "6.5.0"),
            () -> GamePluginDownload.savePluginMd5(game, md5, "6.4.0"),
            () -> GamePluginDownload.savePluginVersionCode(game, "10400")};
        for (Runnable fault : faults) {
            fault.run();
            plugin.setLastModified(1000);
            init();
            assertEquals("[ok]", results.toString());
            assertNotEquals(1000, plugin.lastModified());
        }
    }

    @Test
    public void downloadsFromUpdateServerAndChecksIt() throws Exception {
        // The downloaded file must have the same MD5 as the server's archive; with wrongMd5 set
        // the check fails and the listener gets the download failure message.
        GamePlatform.getInstance().downloadPlugin(game, "6281", listener, plugin);
        settle(() -> !results.isEmpty());
        assertEquals("[ok]", results.toString());
        assertEquals(GamePluginDownload.getFileMD5(Host.serverPlugin()), GamePluginDownload.getFileMD5(plugin));

        results.clear();
        servers.wrongMd5 = true;
        GamePlatform.getInstance().downloadPlugin(game, "6281", listener, plugin);
        settle(() -> !results.isEmpty());
        assertEquals("[download plugin fail]", results.toString());
    }

    @Test
    public void archiveThatFailsToLoadFails() throws Exception {
        // Deleting the archive as soon as it appears makes the run end in the load error and the
        // init-error toast.
        GamePlatform.getInstance().initPlatform(game, "6281", listener);
        settle(() -> plugin.isFile());
        plugin.delete();
        settle(() -> !results.isEmpty());
        assertEquals("[plugin load  error]", results.toString());
        assertEquals(GameConfigs.getInitErrorString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSpaceOrDeniedPermissionFails() throws Exception {
        // Zero free blocks on external storage make init fail with the space message, also shown
        // as a toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        init();
        assertEquals("[" + GameConfigs.getSpaceErrorString() + "]", results.toString());
        assertEquals(GameConfigs.getSpaceErrorString(), ShadowToast.getTextOfLatestToast());

        results.clear();
        Application app = RuntimeEnvironment.getApplication();
        // With storage permission denied, initPlatform opens PermissionCheckActivity; a denied
        // result there reports the permission message and finishes that screen.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GamePlatform.getInstance().initPlatform(game, "6281", listener);
        Intent screen = shadowOf(app).getNextStartedActivity();
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class, screen).setup().get();
        check.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED, 0});
        assertEquals("[" + GameConfigs.getUnPermissionString() + "]", results.toString());
        assertTrue(check.isFinishing());
    }
}
