/*
 * Checks three helpers of the update flow. GamePluginUpdateActivity turns a packed plugin_version
 * and the current versionName into two labels. PingBackController adds fixed fields to its
 * pingbacks and maps GameConfigs.GAME_TYPE to a sent game_type. GameRedirectHandler follows only
 * redirect responses while recording the final URI.
 */
package com.selnorio;

import static com.dallania.selnorio.Host.settle;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dallania.selnorio.Host;
import com.pps.dynamicload.library.R;
import com.selnorio.plugin.GamePluginUpdateActivity;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameRedirectHandler;
import com.selnorio.plugin.utils.PingBackController;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import standin.StandInServers;

/** Version names on the update hint, pingback fields and game types, and the download's redirect handler. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDetailsTest {

    @Test
    public void hintFormatsPackedAndCurrentVersionNames() throws Exception {
        Host.device();
        // Rows are plugin_version, versionName, expected new label, expected current label: 10600
        // gives 1.6.0, 011203 gives 1.12.3 and 121005 gives 12.10.5, while 1234 is left as is; the
        // current label keeps only the version digits, so v1.5.0 gives 1.5.0 and v2v gives 2.
        String[][] cases = {{"10600", "v1.5.0", "1.6.0", "1.5.0"}, {"011203", "1.4", "1.12.3", "1.4"},
            {"121005", "v2v", "12.10.5", "2"}, {"1234", "", "1234", ""}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra("plugin_version", c[0]).putExtra("versionName", c[1]);
            GamePluginUpdateActivity screen = Robolectric.buildActivity(GamePluginUpdateActivity.class, intent).setup().get();
            assertEquals(c[2], ((TextView) screen.findViewById(R.id.update_version_No)).getText().toString());
            assertEquals(c[3], ((TextView) screen.findViewById(R.id.cur_version_No)).getText().toString());
        }
    }

    @Test
    public void pingbacksCarryBasicFieldsGameInfoAndMappedGameType() throws Exception {
        final StandInServers servers = Host.device();
        Context app = RuntimeEnvironment.getApplication();
        GameConfigs.GAMEID = "6281";
        // With GAME_NAME null, game_name still comes out as game 6281.
        GameConfigs.GAME_NAME = null;
        servers.pingbacks.clear();
        // beginInitPB sends one pingback with the basic fields, including a qy_gid made of the
        // device id and the game id joined by _.
        PingBackController.getInstance().beginInitPB(app);
        settle(() -> servers.pingbacks.size() == 1);
        Map<String, String> init = servers.pingbacks.get(0);
        assertEquals("2", init.get("yx_func"));
        assertEquals("6.5.0", init.get("sdk_ver"));
        assertEquals("iqiyi", init.get("qd_source"));
        assertEquals("a1b2c3d4e5f60708_6281", init.get("qy_gid"));
        assertEquals("game 6281", init.get("game_name"));
        assertEquals("628101", init.get("game_id"));
        assertEquals("1", init.get("game_type"));
        assertEquals("1", init.get("op_way"));

        // Pairs of GAME_TYPE and sent game_type: 1, 6 and 8 give 2; 2 gives 4; 4 gives 5; 5 gives
        // 6; 7 and 9 give 7; 10 gives an empty value. Each updatePB with 0 also sends update_type
        // 2.
        String[][] types = {{"1", "2"}, {"6", "2"}, {"8", "2"}, {"2", "4"}, {"4", "5"}, {"5", "6"}, {"7", "7"},
            {"9", "7"}, {"10", ""}};
        for (String[] type : types) {
            servers.pingbacks.clear();
            GameConfigs.GAME_TYPE = type[0];
            PingBackController.getInstance().updatePB(app, "0");
            settle(() -> servers.pingbacks.size() == 1);
            assertEquals(type[1], servers.pingbacks.get(0).get("game_type"));
            assertEquals("2", servers.pingbacks.get(0).get("update_type"));
        }
    }

    @Test
    public void redirectHandlerFollowsRedirectsOnlyAndResolvesRelativeLocations() throws Exception {
        StandInServers servers = Host.device();
        GameRedirectHandler handler = new GameRedirectHandler();
        DefaultHttpClient client = new DefaultHttpClient();
        client.setRedirectHandler(handler);
        // The server's redirect path points at the plugin path; the handler follows it to a 200,
        // and getURI gives that final location.
        HttpResponse response = client.execute(new HttpGet(servers.base() + "/redirect/game_plugin-10600.apk"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals(servers.base() + "/plugin/game_plugin-10600.apk", handler.getURI().toString());

        // A local server where /moved answers 302 to /created and any other path answers 201 with
        // Location /moved; the handler follows the 302 but not the 201, so the request ends at
        // /created and the relative Location is resolved against base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean moved = exchange.getRequestURI().getPath().equals("/moved");
            exchange.getResponseHeaders().add("Location", moved ? "/created" : "/moved");
            exchange.sendResponseHeaders(moved ? 302 : 201, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        handler = new GameRedirectHandler();
        client = new DefaultHttpClient();
        client.setRedirectHandler(handler);
        // The server is stopped even when execute throws.
        try {
            response = client.execute(new HttpGet(base + "/moved"));
        } finally {
            server.stop(0);
        }
        assertEquals(201, response.getStatusLine().getStatusCode());
        assertEquals(base + "/created", handler.getURI().toString());
    }
}
