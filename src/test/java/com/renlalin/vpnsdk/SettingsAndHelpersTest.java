/*
 * Drives the logging (33) and pause (28) commands and VPNSDK's static helpers against an
 * initialised, authorised SDK. Connection state comes from broadcasts with a status extra, sent
 * through vpnStatus. The logging test captures OkHttp's java.util.logging output and checks that
 * request bodies appear only while logging is enabled. The helper tests check URL templating, a
 * live request through the SDK's client, and isVpnActive following the broadcast status.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static com.ixroto.host.ApiHost.domain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixroto.host.ApiHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** SET_LOGGING and PAUSE; VPNSDK's public helpers getUrl, getHttpClient, isVpnActive. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpersTest {
    @Before
    public void init() {
        ApiHost.initSdk(RuntimeEnvironment.getApplication());
        ApiHost.authorize();
    }

    /** Sends the VPN service's status broadcast and lets the main looper deliver it. */
    private static void vpnStatus(String status) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixroto.VPN_STATUS").putExtra("status", status));
        ApiHost.await(() -> true);
    }

    @Test
    public void setLoggingSwitchesTheBodyLoggingOfLaterCalls() {
        // Off Android, OkHttp's logger writes through java.util.logging under OkHttpClient's name.
        List<String> logged = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Parent handlers are turned off so captured lines are not echoed to the console; the
        // finally block restores them.
        Logger okhttp = Logger.getLogger(OkHttpClient.class.getName());
        okhttp.addHandler(capture);
        okhttp.setUseParentHandlers(false);
        try {
            // "verbose" is not an accepted value and answers error 1. "enable" answers code 35.
            assertEquals(1, call(33, "verbose").error);
            assertEquals(35, call(33, "enable").code);
            // authorize issues requests, and their logged bodies contain "geo_recommendation" only
            // while logging is on.
            ApiHost.authorize();
            assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.contains("\"geo_recommendation\"")));
            logged.clear();
            assertEquals(0, call(33, "disable").error);
            ApiHost.authorize();
            assertFalse(logged.toString(), logged.stream().anyMatch(line -> line.contains("\"geo_recommendation\"")));
        } finally {
            okhttp.removeHandler(capture);
            okhttp.setUseParentHandlers(true);
            // Logging is switched off again even when an assertion fails, so later tests run
            // without body logging.
            call(33, "disable");
        }
    }

    @Test
    public void pauseStopsTheStatusReceiverAndResumeRegistersItAgain() {
        // Pausing answers code 56. A CONNECTED broadcast then adds no notification and leaves
        // isVpnActive false.
        assertEquals(56, call(28, true).code);
        int before = ApiHost.notes.size();
        vpnStatus("CONNECTED");
        assertEquals(before, ApiHost.notes.size());
        assertFalse(VPNSDK.isVpnActive());

        // Resuming answers error 0, and the same broadcast now produces a code-4 notification.
        assertEquals(0, call(28, false).error);
        vpnStatus("CONNECTED");
        assertEquals(4, ApiHost.notes.get(ApiHost.notes.size() - 1).code);
        // The test ends with FINISHED so the status is not left as connected.
        vpnStatus("FINISHED");
    }

    @Test
    public void getUrlAndGetHttpClientReachTheConfiguredApiDomain() throws Exception {
        // {cdomain} is replaced with the configured API domain.
        String url = VPNSDK.getUrl("https://{cdomain}/api/public/timestamp-ip");
        assertEquals("https://" + domain() + "/api/public/timestamp-ip", url);
        // A real request through the SDK's client: the host replies 200, echoes the domain in
        // Real-Url, and returns a fixed timestamp body.
        try (Response response = VPNSDK.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            assertEquals(domain(), response.header("Real-Url"));
            assertEquals("{\"last_update\":1767225600}", response.body().string());
        }
    }

    @Test
    public void isVpnActiveFollowsTheConnectionState() {
        // CONNECTING already counts as active.
        vpnStatus("CONNECTING");
        assertTrue(VPNSDK.isVpnActive());
        vpnStatus("FINISHED");
        assertFalse(VPNSDK.isVpnActive());
    }
}
