/*
 * Connects with each VPN type the SDK offers on AndroidHost's emulated platform, with a paid
 * login. After each connect it checks the notifications, the tun interface built, child processes
 * and the stored config. setUp installs AndroidHost before initSdk, and tearDown shuts it down
 * after every test. send issues a command with a null callback and uses next, which polls
 * ApiHost.notes from an index taken beforehand for the first wanted code. connect sets the VPN
 * type with command 51 and then issues CONNECT (3), waiting for code 4 or 5. routed tests whether
 * an IPv4 address falls inside any of the tun's prefix routes.
 */
package com.renlalin.vpnsdk;

import static com.ixroto.host.ApiHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.ixroto.host.AndroidHost;
import com.ixroto.host.ApiHost;
import com.ixroto.host.ApiHost.Note;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CONNECT, byte counts, disallowed packages and the reconnect alarm, from VPNSDK.CmdProc (or the receiver) to the notification the app gets. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    static final String OPENVPN_CONFIG = "client\ndev tun\nproto udp\nremote 127.0.0.2 1194\nauth-user-pass\n"
            + "management %%management%%\nmanagement-client\nmanagement-hold\nmanagement-query-passwords\n"
            + "tmp-dir %%tmp-dir%%\nifconfig 10.8.0.2 255.255.255.0\nroute 0.0.0.0 0.0.0.0\ndhcp-option DNS 10.8.0.1\n";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install();
        ApiHost.initSdk(app);
        ApiHost.loginPaid();
    }

    @After
    public void tearDown() throws Exception {
        AndroidHost.shutdown();
    }

    /** Runs the command (cb null) and waits for the first of these notification codes after it. */
    private static Note send(List<Integer> codes, int command, Object... params) throws InterruptedException {
        // The index is taken before the command so that notifications from earlier steps are
        // ignored.
        int from = ApiHost.notes.size();
        // With a null callback the answer is read from ApiHost.notes instead.
        VPNSDK.CmdProc(command, null, params);
        return next(from, codes);
    }

    /**
     * Polls for up to 30000 ms. Each pass rescans every note from the index onward, and the
     * failure message lists the codes and all notes.
     */
    static Note next(int from, List<Integer> codes) throws InterruptedException {
        Note[] found = new Note[1];
        AndroidHost.await("notification " + codes + " in " + ApiHost.notes, 30000, () -> {
            for (Note n : ApiHost.notes.subList(from, ApiHost.notes.size())) {
                // The null check keeps the earliest match, so a later note of a wanted code on a
                // rescan does not replace it.
                if (found[0] == null && codes.contains(n.code)) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** SET_VPN_TYPE, then CONNECT; answers connected (4) or disconnected (5). */
    private static Note connect(int type, Object... params) throws InterruptedException {
        // Setting the type must succeed with error 0 before CONNECT is sent.
        assertEquals(0, call(51, type).error);
        return send(List.of(4, 5), 3, params);
    }

    static Object data(Note note, String key) {
        return ((Map<?, ?>) note.data).get(key);
    }

    private String storedConfig() {
        return app.getSharedPreferences("VPNServiceCfgManager", 0).getString("config", "");
    }

    private static boolean running(String commandPart) {
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains(commandPart));
    }

    /** Whether one of the routes ("a.b.c.d/n") holds the IPv4 address. */
    static boolean routed(List<String> routes, String ip) {
        for (String route : routes) {
            String[] r = route.split("/");
            int prefix = Integer.parseInt(r[1]);
            long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
            if ((toLong(r[0]) & mask) == (toLong(ip) & mask)) return true;
        }
        return false;
    }

    private static long toLong(String ip) {
        long value = 0;
        for (String octet : ip.split("\\.")) value = value * 256 + Integer.parseInt(octet);
        return value;
    }

    @Test
    public void openVpnConnectsWithTheServersConfig() throws Exception {
        // Type 0 on udp port 1194. The tun takes its address and DNS from the served config, and a
        // child process whose command line holds exe.OpenVpnProcess is running.
        assertEquals(4, connect(0, "127.0.0.2", "udp", 1194, 1, 1).code);
        assertEquals(List.of("10.8.0.2/24"), AndroidHost.tun().addresses);
        assertEquals(List.of("10.8.0.1"), AndroidHost.tun().dnsServers);
        assertTrue(running("exe.OpenVpnProcess"));
    }

    @Test
    public void ikev2ConnectsThroughThePlatformProfile() throws Exception {
        // Type 1 connects by server_name in JSON form and answers 4 without starting the emulated
        // service; the disconnect command 4 then answers 5.
        assertEquals(0, call(51, 1).error);
        int from = ApiHost.notes.size();
        VPNSDK.CmdProc("{\"cmd\":3,\"data\":{\"server_name\":\"us1.vpn.localhost\"}}");
        assertEquals(4, next(from, List.of(4, 5, 6)).code);
        assertNull(AndroidHost.service());
        assertEquals(5, send(List.of(5), 4).code);
    }

    @Test
    public void wireGuardConnectsWithAKeyAddedForTheDevice() throws Exception {
        // Type 2 gets one /32 address in 10.66.0.x, routes everything, and stores a config with
        // the server's endpoint.
        assertEquals(4, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        assertTrue(AndroidHost.tun().addresses.get(0).matches("10\\.66\\.0\\.\\d+/32"));
        assertEquals(List.of("0.0.0.0/0"), AndroidHost.tun().routes);
        assertTrue(storedConfig().contains("Endpoint = 127.0.0.2:51820"));
    }

    @Test
    public void shadowsocksConnectsAroundItsServer() throws Exception {
        assertEquals(4, connect(3, "127.0.0.3", "ss2", 8388, 1, 1).code);
        assertFalse(routed(AndroidHost.tun().routes, "127.0.0.3"));
        assertTrue(routed(AndroidHost.tun().routes, "127.0.0.2"));
        assertEquals(List.of("10.111.0.1", "10.111.0.2"), AndroidHost.tun().dnsServers);
    }

    @Test
    public void npConnectsThroughTheNaiveProxy() throws Exception {
        assertEquals(4, connect(4, "127.0.0.3").code);
        assertTrue(running("naive --listen=socks://127.0.0.1:26001 --proxy=https://"));
        assertFalse(routed(AndroidHost.tun().routes, "127.0.0.3"));
    }

    @Test
    public void xrConnectsThroughXrayWithTheFilledConfig() throws Exception {
        // Type 5 runs xray with a config file, xr.conf in the cache directory, that holds the
        // listen address and the server address.
        assertEquals(4, connect(5, "127.0.0.4").code);
        assertTrue(running("xray -config="));
        String written = Files.readString(new File(app.getCacheDir(), "xr.conf").toPath());
        assertTrue(written, written.contains("\"listen\":\"127.0.0.1\"") && written.contains("\"address\": \"127.0.0.4\""));
    }

    @Test
    public void connectWithConfigUsesTheGivenFile() throws Exception {
        File file = new File(app.getCacheDir(), "given.ovpn");
        Files.writeString(file.toPath(), OPENVPN_CONFIG.replace("10.8.0.2", "10.9.0.2"));
        assertEquals(4, send(List.of(4, 5), 61, file.getPath()).code);
        assertEquals(List.of("10.9.0.2/24"), AndroidHost.tun().addresses);
    }

    @Test
    public void refusedConsentAnswersDisconnectedWith99() throws Exception {
        // With consent refused, CONNECT ends with code 5, error 99 and no service.
        AndroidHost.askConsent(false);
        assertEquals(0, call(51, 0).error);
        Note note = send(List.of(4, 5), 3, "127.0.0.2", "udp", 1194, 1, 1);
        assertEquals(5, note.code);
        assertEquals(99, note.error);
        assertNull(AndroidHost.service());
    }

    @Test
    public void grantedConsentStartsTheProtocolAskedFor() throws Exception {
        // With consent granted, the flow goes on to the type asked for and connects.
        AndroidHost.askConsent(true);
        assertEquals(4, connect(3, "127.0.0.3", "ss2", 8388, 1, 1).code);
        // The title follows the status at the next refresh (byte counts come every second).
        AndroidHost.await("the title", 5000, () -> "Connected: Stealth Mode".equals(shadowOf(AndroidHost.service())
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void disconnectStopsTheBackEnd() throws Exception {
        assertEquals(4, connect(0, "127.0.0.2", "udp", 1194, 1, 1).code);
        // The disconnect answers 5. The test then waits up to 10 s for the OpenVPN child process
        // to end, and the service is gone.
        assertEquals(5, send(List.of(5), 4).code);
        AndroidHost.await("the executable to end", 10000, () -> !running("exe.OpenVpnProcess"));
        assertNull(AndroidHost.service());
    }

    @Test
    public void statusAnswersTheLevel() throws Exception {
        // Command 5 answers code 8 with VPN_Status 0 before connecting and 2 once connected.
        assertEquals(0, data(send(List.of(8), 5), "VPN_Status"));
        assertEquals(4, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        assertEquals(2, data(send(List.of(8), 5), "VPN_Status"));
    }

    @Test
    public void currentProfileIsTheConnectedServer() throws Exception {
        // Before any connection, command 17 answers error 10. Afterwards its data gives the server
        // IP, the protocol and the port as the string "443".
        assertEquals(10, send(List.of(21), 17).error);
        assertEquals(4, connect(0, "127.0.0.2", "tcp", 443, 1, 1).code);
        Note profile = send(List.of(21), 17);
        assertEquals(Map.of("server_ip", "127.0.0.2", "protocol", "tcp", "server_port", "443"), profile.data);
    }

    @Test
    public void changeServerReconnectsWithTheSameType() throws Exception {
        assertEquals(4, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        int from = ApiHost.notes.size();
        // Command 41 with a new address and name. Both waits scan from the same index, so each
        // finds its own code whichever came first.
        VPNSDK.CmdProc(41, null, "127.0.0.3", "us2.vpn.localhost");
        assertEquals(5, next(from, List.of(5)).code);
        assertEquals(4, next(from, List.of(4)).code);
        assertTrue(storedConfig().contains("Endpoint = 127.0.0.3:51820"));
    }

    @Test
    public void ioCountReportsTotalsAndRatesFromTheService() throws Exception {
        assertEquals(4, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        // Command 15 with true turns on the code-19 byte counts. The first wait only confirms that
        // they arrive.
        assertEquals(0, call(15, true).error);
        int from = ApiHost.notes.size();
        next(from, List.of(19));
        AndroidHost.sendThroughTun(3000);
        Note count;
        do {
            // Counts sent before the 3000 bytes went through may show less, so each pass moves the
            // index forward and waits for a newer note until data_out reaches 3000.
            count = next(from = ApiHost.notes.size(), List.of(19));
        } while (!Long.valueOf(3000).equals(data(count, "data_out")));
        assertEquals(0L, data(count, "data_in"));
        assertTrue(count.toString(), (Long) data(count, "speed_out") > 0);
        // Command 34 answers code 52 with the same totals and no rates.
        assertEquals(Map.of("data_in", 0L, "data_out", 3000L), send(List.of(52), 34).data);
    }

    @Test
    public void noPlanOrLoggedOutEndsDisconnected() throws Exception {
        // An unpaid login answers 11, and CONNECT then ends with 5. After logout (38) it ends with
        // 5 too, and no service is left.
        String email = ApiHost.newAccount("secret-2", false);
        assertEquals(11, call(1, email, "secret-2").error);
        assertEquals(5, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        assertEquals(0, call(38).error);
        assertEquals(5, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        assertNull(AndroidHost.service());
    }

    @Test
    public void disallowedPackagesAndAddressesReachTheBuilder() throws Exception {
        // -P excludes a package, +P allows one, and -A cuts an address out of the routes.
        assertEquals(0, call(42, "-P@com.example.bank;+P@com.example.browser;-A@198.51.100.7").error);
        assertEquals(4, connect(0, "127.0.0.2", "udp", 1194, 1, 1).code);
        assertEquals(List.of("com.example.bank"), AndroidHost.tun().disallowedApps);
        assertEquals(List.of("com.example.browser"), AndroidHost.tun().allowedApps);
        List<String> routes = AndroidHost.tun().routes;
        assertFalse(routed(routes, "198.51.100.7"));
        assertTrue(routed(routes, "198.51.100.6") && routed(routes, "198.51.100.8") && routed(routes, "223.255.255.255"));
        assertFalse(routed(routes, "224.0.0.1"));
    }

    @Test
    public void reconnectAlarmRestartsAConnectedVpnWithItsServer() throws Exception {
        // An explicit broadcast to ReconnectAlarmReceiver carrying the server name, protocol and
        // port, the port as a string.
        Intent alarm = new Intent(app, ReconnectAlarmReceiver.class).putExtra("serverName", "127.0.0.3")
                .putExtra("serverProtocol", "wg").putExtra("serverPort", "51820");
        // With no VPN connected, the alarm starts nothing: after a second and a pump there is
        // still no service.
        app.sendBroadcast(alarm);
        Thread.sleep(1000);
        AndroidHost.pump();
        assertNull(AndroidHost.service());

        assertEquals(4, connect(2, "127.0.0.2", "wg", 51820, 1, 1).code);
        int from = ApiHost.notes.size();
        app.sendBroadcast(alarm);
        assertEquals(5, next(from, List.of(5)).code);
        assertEquals(4, next(from, List.of(4)).code);
        assertTrue(storedConfig().contains("Endpoint = 127.0.0.3:51820"));
    }
}
