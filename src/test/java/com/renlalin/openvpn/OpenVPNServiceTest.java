/*
 * Starts OpenVPNService through the app with connect intents built like the SDK's, and follows it
 * through the statuses AndroidHost records from broadcasts, the control broadcast, the binder and
 * the foreground notification. Each test installs AndroidHost before and shuts it down after.
 * Several tests wait for AndroidHost.service() to become null to know the service stopped. Some
 * tests instead create the service directly and call openTUN or a ShadowSocksVPNInstance on it.
 */
package com.renlalin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.ixroto.host.AndroidHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OpenVPNService as Android starts it, with configs as the SDK hands them over. */
@RunWith(RobolectricTestRunner.class)
public class OpenVPNServiceTest {
    static final String WG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.66.1.2/32\nDNS = 10.66.0.1\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.4:51820\n";
    /**
     * Proxy settings as JSON, used both by the Shadowsocks instance and by the np protocol.
     */
    static final String PROXY = "{\"serverAddress\":\"127.0.0.5\",\"serverPort\":\"443\",\"cipher\":\"chacha20-ietf-poly1305\","
            + "\"password\":\"k1\",\"dns1\":\"10.0.0.1\",\"dns2\":\"10.0.0.2\"}";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install();
    }

    @After
    public void tearDown() throws Exception {
        AndroidHost.shutdown();
    }

    /** As VpnConfig.getIntent builds it. */
    private Intent connect(String protocol, String config) {
        return new Intent(app, OpenVPNService.class).setAction(OpenVPNService.CONNECT).putExtra("protocol", protocol)
                .putExtra("config", config).putExtra("username", "u1").putExtra("password", "p1");
    }

    private void awaitStatus(String status, int times) throws InterruptedException {
        // Counts every matching status broadcast so far, so a status seen again (e.g. CONNECTED
        // after a state request) needs the next higher count; waits up to 20 s.
        AndroidHost.await(status + " x" + times, 20000, () -> AndroidHost.statuses(".VPN_STATUS").stream().filter(status::equals).count() >= times);
    }

    private void control(int command) {
        // The service listens on <package>.VPNSERVICE; the tests below show CMD 1 stopping it and
        // 2 making it report its state again.
        app.sendBroadcast(new Intent(app.getPackageName() + ".VPNSERVICE").putExtra("CMD", command));
    }

    private IOpenVPNServiceInternal binder() {
        // Binds to the running service, so AndroidHost.service() must not be null here.
        return IOpenVPNServiceInternal.Stub.asInterface(AndroidHost.service().onBind(new Intent()));
    }

    @Test
    public void aStartWithNoIntentReusesTheStoredConfig() throws Exception {
        app.startForegroundService(connect("wg", WG));
        awaitStatus("CONNECTED", 1);
        control(1);
        AndroidHost.await("the service to stop", 10000, () -> AndroidHost.service() == null);

        // A start with a null intent connects again from the config stored by the first start,
        // giving the second CONNECTED.
        AndroidHost.startService(null);
        awaitStatus("CONNECTED", 2);
        assertEquals(List.of("10.66.1.2/32"), AndroidHost.tun().addresses);
        binder().stopVPN();
        AndroidHost.await("the service to stop", 10000, () -> AndroidHost.service() == null);
    }

    @Test
    public void controlBroadcastAndBinderReportTheStateAndRevokeStops() throws Exception {
        app.startForegroundService(connect("wg", WG));
        awaitStatus("CONNECTED", 1);
        control(2);
        awaitStatus("CONNECTED", 2);
        // updateState through the binder gives a third CONNECTED broadcast; onRevoke ends in
        // FINISHED and the service stops.
        binder().updateState();
        awaitStatus("CONNECTED", 3);
        binder().onRevoke();
        awaitStatus("FINISHED", 1);
        AndroidHost.await("the service to stop", 10000, () -> AndroidHost.service() == null);
    }

    @Test
    public void theNotificationShowsProtocolSpeedAndTotals() throws Exception {
        app.startForegroundService(connect("wg", WG));
        awaitStatus("CONNECTED", 1);
        // Traffic is only written into the tun: the pattern wants zero download, a nonzero upload
        // rate in kbit/s or Mbit/s and an upload total of 2 KB.
        AndroidHost.sendThroughTun(3000);
        Notification[] shown = new Notification[1];
        AndroidHost.await("a notification with the speed", 10000, () -> {
            shown[0] = shadowOf(AndroidHost.service()).getLastForegroundNotification();
            return shown[0].extras.getString(Notification.EXTRA_TEXT).matches("↓ 0 bit/s 0 B - ↑ [1-9]\\d* [kM]bit/s 2 KB");
        });
        // The title names the protocol given as wg.
        assertEquals("Connected: WireGuard", shown[0].extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void backEndsThatCannotRunEndTheConnection() throws Exception {
        // Replacing the key's start with '!' makes the WireGuard config unusable, which ends in
        // FINISHED.
        app.startForegroundService(connect("wg", WG.replace("PrivateKey = yA", "PrivateKey = !")));
        awaitStatus("FINISHED", 1);

        // An xr config whose inner config text ends after a trailing comma, so the back end can't
        // start: the status is EXITING, then the service status FAILED, and the service stops.
        String template = "{\"serverAddress\":\"127.0.0.5\",\"config\":\"{\\\"log\\\": %%log%%,\",\"dns1\":\"10.0.0.1\",\"dns2\":\"10.0.0.2\"}";
        app.startForegroundService(connect("xr", template));
        awaitStatus("EXITING", 1);
        AndroidHost.await("FAILED", 5000, () -> AndroidHost.statuses(".SERVICE_STATUS").contains(OpenVPNService.SERVICE_STATUS_FAILED));
        AndroidHost.await("the service to stop", 10000, () -> AndroidHost.service() == null);
    }

    @Test
    public void aHostAppWithoutMetaDataConnects() throws Exception {
        // Clearing the application meta data checks that connecting doesn't depend on it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        app.startForegroundService(connect("wg", WG));
        awaitStatus("CONNECTED", 1);
    }

    @Test
    public void aSharedTunWithNoAddressIsNotOpened() {
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        service.vpnInterface = new OpenVPNInterface();
        // With no IP set on the interface, openTUN(true) returns null instead of opening a tun.
        assertNull(service.openTUN(true));
    }

    @Test
    public void aStopWhileShadowsocksConnectsEndsIt() throws Exception {
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        service.vpnInterface = new OpenVPNInterface();
        service.vpnInterface.setIP("10.111.222.0 255.255.255.255 1500");
        ShadowSocksVPNInstance shadowsocks = new ShadowSocksVPNInstance(service);
        shadowsocks.start(new OpenVPNConfig(PROXY), null);
        // Stopping right after start: the start still opens the tun, and half a second later the
        // instance must report that it is not running.
        shadowsocks.stop();
        AndroidHost.await("the tun", 10000, () -> AndroidHost.tun() != null);
        Thread.sleep(500);
        assertFalse(shadowsocks.isRunning());
    }

    @Test
    public void aProxyExecutableThatCannotStartOrWritesMuchEndsTheConnection() throws Exception {
        Path naive = Path.of(app.getApplicationInfo().nativeLibraryDir, "libnaive.so");
        // Without libnaive.so the np connection can't start and ends in FINISHED.
        Files.delete(naive);
        app.startForegroundService(connect("np", PROXY));
        awaitStatus("FINISHED", 1);
        AndroidHost.await("the service to stop", 10000, () -> AndroidHost.service() == null);

        // A script that writes 200000 bytes to stdout and to stderr, then sleeps a second; this
        // too ends with FAILED and a stopped service.
        Files.writeString(naive, "#!/bin/sh\nhead -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\nsleep 1\n");
        naive.toFile().setExecutable(true);
        app.startForegroundService(connect("np", PROXY));
        AndroidHost.await("FAILED", 20000, () -> AndroidHost.statuses(".SERVICE_STATUS").contains(OpenVPNService.SERVICE_STATUS_FAILED));
        AndroidHost.await("the service to stop", 10000, () -> AndroidHost.service() == null);
    }
}
