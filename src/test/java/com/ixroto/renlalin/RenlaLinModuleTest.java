/*
 * Drives the RenlaLin React Native module end to end: each test sets up MainActivity, takes the
 * module from the current React context, and collects its RenlaLinNotification events in one list.
 * Calls that answer by event are checked through event(), which waits for a given notification
 * code after the call. Promise-based calls go through promised(), which captures an answer given
 * before the call returns. The connecting test installs AndroidHost and shuts it down in finally.
 */
package com.ixroto.renlalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixroto.MainActivity;
import com.ixroto.MainApplication;
import com.ixroto.host.AndroidHost;
import com.ixroto.host.ApiHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The RenlaLin module as the host built it, with the SDK and the API stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class RenlaLinModuleTest {
    /**
     * Every RenlaLinNotification payload in arrival order; copy-on-write because the listener may
     * add from another thread while event() scans it.
     */
    private final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> activity;
    private RenlaLinModule module;

    @Before
    public void start() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AndroidHost.giveDeviceId(app);
        // The activity must be set up for initSdk to resolve; the first test destroys it to get
        // the no_activity rejection.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ReactApplicationContext context = app.getReactHost().getCurrentReactContext();
        context.addEventListener((name, data) -> {
            if ("RenlaLinNotification".equals(name)) events.add((Map<?, ?>) data);
        });
        module = (RenlaLinModule) context.getNativeModule("RenlaLin");
        // Every test starts from a resolved initSdk; a rejection or an answer given after the call
        // returns makes this assert fail.
        assertEquals(true, promised(module::initSdk));
    }

    /** The next event with this notification code after the call. */
    private Map<?, ?> event(int notification, Runnable call) {
        // Only events after this index count, so answers left over from earlier calls are ignored.
        int from = events.size();
        call.run();
        Map<?, ?>[] found = new Map<?, ?>[1];
        ApiHost.await(() -> {
            // Each poll rescans the whole window from the call on and keeps the latest event with
            // the code, so if two arrive between polls the later one is returned.
            for (Map<?, ?> e : events.subList(from, events.size())) {
                if (e.get("notification").equals(notification)) found[0] = e;
            }
            return found[0] != null;
        });
        // ApiHost.await can return without a match; the error then lists every event received so
        // far.
        if (found[0] == null) throw new AssertionError("no event " + notification + " in " + events);
        return found[0];
    }

    private static Object data(Map<?, ?> event, String key) {
        // Payload fields sit in a nested "data" map; a missing key gives null.
        return ((Map<?, ?>) event.get("data")).get(key);
    }

    /**
     * Reads the answer right after the call returns, so it sees only a promise settled
     * synchronously; an unsettled one gives null. A rejection becomes "reject <code>" so it
     * compares as a plain value.
     */
    private static Object promised(java.util.function.Consumer<Promise> call) {
        Object[] answer = new Object[1];
        call.accept(new Promise() {
            public void resolve(Object value) {
                answer[0] = value;
            }

            public void reject(String code, String message) {
                answer[0] = "reject " + code;
            }
        });
        return answer[0];
    }

    private void authorize() {
        // Code 12 answers setApiDomain; error 0 means the SDK key was accepted, which the later
        // account calls need.
        assertEquals(0, event(12, () -> module.setApiDomain(ApiHost.domain(), ApiHost.SDK_KEY)).get("error"));
    }

    @Test
    public void initSdkNeedsACurrentActivityAndFinalizeSdkStopsListening() {
        module.finalizeSdk();
        // After finalizeSdk a status broadcast must no longer produce any event.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixroto.VPN_STATUS").putExtra("status", "CONNECTED"));
        ApiHost.await(() -> true);
        assertTrue(events.toString(), events.isEmpty());
        // Without a current activity initSdk rejects with code no_activity.
        activity.pause().stop().destroy();
        assertEquals("reject no_activity", promised(module::initSdk));
    }

    @Test
    public void setApiDomainAnswersTheRecommendedProtocolsOrTheServersMessage() {
        // An unknown key comes back as error 80 with the server's message in data.message; the
        // known key answers the protocol list, which includes wg on port 51820.
        Map<?, ?> refused = event(12, () -> module.setApiDomain(ApiHost.domain(), "not-a-known-sdk-key-0123456789"));
        assertEquals(80, refused.get("error"));
        assertEquals("Invalid SDK key", data(refused, "message"));
        Map<?, ?> accepted = event(12, () -> module.setApiDomain(ApiHost.domain(), ApiHost.SDK_KEY));
        assertEquals(0, accepted.get("error"));
        assertTrue(accepted.toString(), data(accepted, "value").toString().contains("{\"name\":\"wg\",\"port\":51820}"));
    }

    @Test
    public void loginWithTokenLogoutAndAdBlock() {
        authorize();
        assertEquals(4, event(1, () -> module.loginWithToken("not-a-token")).get("error"));
        // A short token from a sign-in outside the app: here a password login through the SDK.
        String email = ApiHost.newAccount("secret-1", false);
        ApiHost.call(1, email, "secret-1");
        // Logs in with the password through the SDK, asks it for the token and keeps what follows
        // its first seven characters for loginWithToken.
        String token = ((Map<?, ?>) ApiHost.call(1, "$$get_token$$", "").data).get("token").toString().substring(7);
        // The account isn't paid yet, so the token login answers error 11; after markPaid the same
        // token logs in and reports the plan name.
        assertEquals(11, event(1, () -> module.loginWithToken(token)).get("error"));
        ApiHost.server().markPaid(email, "monthly");
        Map<?, ?> login = event(1, () -> module.loginWithToken(token));
        assertEquals(0, login.get("error"));
        assertEquals("Premium Monthly", data(login, "name"));

        assertEquals(0, event(81, () -> module.setAdBlock(true)).get("error"));
        assertEquals("1", data(event(82, module::getAdBlock), "adblock"));
        // After logout (46), reading ad blocking answers error 2 instead of a value.
        assertEquals(0, event(46, module::logout).get("error"));
        assertEquals(2, event(82, module::getAdBlock).get("error"));
    }

    @Test
    public void vpnTypeAndServerList() {
        authorize();
        assertEquals(0, event(51, () -> module.setVpnType(2)).get("error"));
        String servers = data(event(29, () -> module.getServerListByGeo(true)), "value").toString();
        assertTrue(servers, servers.contains("\"ip\":\"127.0.0.2\",\"country\":\"US\"")
                && servers.contains("\"ip\":\"127.0.0.4\",\"country\":\"DE\""));
    }

    @Test
    public void connectWireGuardThenStatusAndDisconnect() throws Exception {
        AndroidHost.install();
        try {
            ApiHost.loginPaid();
            assertEquals(0, event(51, () -> module.setVpnType(2)).get("error"));
            // Index of the first event from connectWireGuard: notification 3 must come before the
            // 4 that event() waits for.
            int from = events.size();
            event(4, () -> module.connectWireGuard("127.0.0.2", "us1.vpn.localhost", 51820, "unused", true, false));
            assertEquals(3, events.get(from).get("notification"));
            // VPN_Status is 2 while the tunnel is up and 0 after disconnect (event 5).
            assertEquals(2, data(event(8, module::getStatus), "VPN_Status"));
            // The system's VPN network comes up a moment after the tunnel.
            assertTrue(ApiHost.await(() -> promised(module::getSystemVpnStatus).toString().equals("{connected=true, connecting=false}")));
            event(5, module::disconnect);
            assertEquals(0, data(event(8, module::getStatus), "VPN_Status"));
        } finally {
            // Runs even when an assertion failed, so the host is always shut down.
            AndroidHost.shutdown();
        }
    }

    @Test
    public void systemVpnStatusPushAndListenerCalls() {
        assertEquals("{connected=false, connecting=false}", promised(module::getSystemVpnStatus).toString());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Marks the active network as carrying a VPN transport, which getSystemVpnStatus then
        // reports as connected.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals("{connected=true, connecting=false}", promised(module::getSystemVpnStatus).toString());

        assertEquals(true, promised(p -> module.registerPushToken("push-token", p)));
        assertEquals(true, promised(module::requestPushPermission));
        // Listener bookkeeping calls must not emit any notification.
        module.addListener("RenlaLinNotification");
        module.removeListeners(1);
        assertTrue(events.isEmpty());
    }
}
