/*
 * Plays the executable's side of the management socket: setUp starts OpenVPNManagement for a
 * created OpenVPNService with fixed credentials and connects a Unix socket channel to it. A reader
 * thread splits everything the service writes into lines on a queue. Tests send '>'-prefixed
 * notification lines, then check the command lines that come back through reply(), the tun
 * settings recorded by AndroidHost, or the broadcast statuses. idleFor advances the main looper
 * clock for timed actions such as hold release.
 */
package com.renlalin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixroto.host.AndroidHost;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The management protocol's rules, with this test as the OpenVPN executable on the socket. */
@RunWith(RobolectricTestRunner.class)
public class ManagementProtocolTest {
    private Application app;
    private OpenVPNService service;
    private SocketChannel client;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidHost.install();
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Gives the service an empty interface for the IFCONFIG, DNS and ROUTE confirmations to
        // fill.
        service.vpnInterface = new OpenVPNInterface();
        // These are the credentials answered to the PASSWORD request.
        AuthData auth = new AuthData(new Intent().putExtra("username", "u1").putExtra("password", "p1"));
        OpenVPNManagement management = new OpenVPNManagement(app.getCacheDir().getPath(), service, auth);
        management.run();
        // The socket path is a link to a short one (see ShadowLocalSocket).
        client = SocketChannel.open(StandardProtocolFamily.UNIX);
        client.connect(UnixDomainSocketAddress.of(Files.readSymbolicLink(Path.of(management.socketName()))));
        new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            StringBuilder pending = new StringBuilder();
            try {
                // Reads until the peer closes (read returns -1) or tearDown closes the channel,
                // which throws and ends the thread.
                while (client.read(buffer) > 0) {
                    pending.append(new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8));
                    buffer.clear();
                    // Queues each complete line without its newline and keeps a trailing partial
                    // line for the next read.
                    for (int nl; (nl = pending.indexOf("\n")) >= 0; pending.delete(0, nl + 1)) replies.add(pending.substring(0, nl));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        AndroidHost.shutdown();
    }

    private void send(String line) throws Exception {
        client.write(ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    private String reply() throws Exception {
        // Waits up to five seconds for a line, so a missing answer fails the test rather than
        // blocking forever.
        AndroidHost.await("a reply", 5000, () -> !replies.isEmpty());
        return replies.poll();
    }

    private void idleFor(int seconds) {
        // Advances the main looper's clock so delayed tasks due within that time run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void holdIsReleasedAfterItsWaitThenCredentialsAreGiven() throws Exception {
        send(">HOLD:Waiting for hold release:3000");
        // Real time alone must not release the hold: after 300 ms and a pump nothing has been
        // sent, and only three seconds of looper time bring the release and its two follow-up
        // commands.
        Thread.sleep(300);
        AndroidHost.pump();
        assertTrue(replies.isEmpty());
        idleFor(3);
        assertEquals(List.of("hold release", "state on", "bytecount 1"), List.of(reply(), reply(), reply()));
        send(">PASSWORD:Need 'Auth' username/password");
        // Credentials go out as two commands, each quoting the realm named in the request.
        assertEquals(List.of("username \"Auth\" u1", "password \"Auth\" p1"), List.of(reply(), reply()));
    }

    @Test
    public void needOkRequestsAreConfirmedAndTheTunOpened() throws Exception {
        send(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.2 255.255.255.0 1400");
        assertEquals("needok IFCONFIG ok", reply());
        send(">NEED-OK:Need 'DNSSERVER' confirmation MSG:10.8.0.1");
        assertEquals("needok DNSSERVER ok", reply());
        send(">NEED-OK:Need 'PERSIST_TUN_ACTION' confirmation MSG:");
        // PERSIST_TUN_ACTION is answered with an action rather than ok.
        assertEquals("needok PERSIST_TUN_ACTION OPEN_BEFORE_CLOSE", reply());
        // An unknown request gets no answer: the next reply must already be the ROUTE one.
        send(">NEED-OK:Need 'SOMETHING' confirmation MSG:x");
        send(">NEED-OK:Need 'ROUTE' confirmation MSG:10.20.0.0 255.255.0.0");
        assertEquals("needok ROUTE ok", reply());
        send(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun");
        assertEquals("needok OPENTUN ok", reply());
        assertEquals(List.of("10.8.0.2/24"), AndroidHost.tun().addresses);
        assertEquals(1400, AndroidHost.tun().mtu);
        assertEquals(List.of("10.8.0.1"), AndroidHost.tun().dnsServers);
        assertTrue(AndroidHost.tun().routes.contains("10.20.0.0/16"));
    }

    @Test
    public void unknownStatesAreDroppedAndExitingKeepsItsStatus() throws Exception {
        send(">STATE:1,AUTH,,,,,,");
        send(">STATE:1,WAIT,,,,,,");
        // Both lines travel in order on one socket, so once WAIT is broadcast the AUTH line has
        // been handled and its absence means it was dropped.
        AndroidHost.await("WAIT", 5000, () -> AndroidHost.statuses(".VPN_STATUS").contains("WAIT"));
        assertFalse(AndroidHost.statuses(".VPN_STATUS").contains("AUTH"));
        send(">STATE:2,EXITING,auth-failure,,,,,");
        AndroidHost.await("EXITING", 5000, () -> AndroidHost.statuses(".VPN_STATUS").contains("EXITING"));
        // The reason field of EXITING is kept as the last exit status.
        assertEquals("auth-failure", service.getLastExitStatus());
    }

    @Test
    public void moreThanFiveReconnectsAfterAConnectionHoldForTenSeconds() throws Exception {
        send(">STATE:1,CONNECTED,SUCCESS,10.8.0.2,127.0.0.2,1194,,");
        // Six reconnects after a connection (more than five) send hold on; the release comes only
        // at ten seconds of looper time, not at nine.
        for (int i = 0; i < 6; i++) send(">STATE:2,RECONNECTING,ping-restart,,,,,");
        assertEquals("hold on", reply());
        idleFor(9);
        assertTrue(replies.isEmpty());
        idleFor(1);
        assertEquals("hold release", reply());
    }

    @Test
    public void moreThanFiveReconnectsWithoutAConnectionStop() throws Exception {
        // Five reconnects without a connection are still tolerated; WAIT is awaited so the
        // no-reply check runs after they were handled, and the sixth reconnect makes the service
        // send SIGINT.
        for (int i = 0; i < 5; i++) send(">STATE:2,RECONNECTING,ping-restart,,,,,");
        send(">STATE:2,WAIT,,,,,,");
        AndroidHost.await("WAIT", 5000, () -> AndroidHost.statuses(".VPN_STATUS").contains("WAIT"));
        assertTrue(replies.isEmpty());
        send(">STATE:2,RECONNECTING,ping-restart,,,,,");
        assertEquals("signal SIGINT", reply());
    }
}
