/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.wireguard.config.Config;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import standin.TunReader;

/**
 * Brings one tunnel at a time up through a VpnService.Builder of the running {@link VpnService}:
 * the config's addresses, DNS servers and AllowedIPs make the tun; the bytes read from the tun
 * are the transmitted total. No peer is contacted, so nothing is received.
 */
public class GoBackend {
    private static volatile VpnService vpnService;
    private static AlwaysOnCallback alwaysOnCallback;

    private final Context context;
    private volatile Tunnel currentTunnel;
    private ParcelFileDescriptor tun;
    private TunReader reader;
    private final AtomicLong txBytes = new AtomicLong();

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics(0, tunnel == currentTunnel ? txBytes.get() : 0);
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.TOGGLE) {
            state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == Tunnel.State.UP) {
            up(tunnel, config);
        } else if (tunnel == currentTunnel) {
            down();
        }
        tunnel.onStateChange(state);
        return state;
    }

    private void up(Tunnel tunnel, Config config) throws BackendException, IOException {
        if (android.net.VpnService.prepare(context) != null) {
            throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
        }
        VpnService service = vpnService;
        // This stub fails at once when the service is not running, while the WireGuard backend
        // starts the service and waits up to two seconds for it.
        if (service == null) throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
        down();
        android.net.VpnService.Builder builder = service.new Builder();
        builder.setSession(tunnel.getName());
        for (String address : config.getAddresses()) {
            String[] parts = address.split("/");
            builder.addAddress(parts[0], Integer.parseInt(parts[1]));
        }
        for (String dns : config.getDnsServers()) builder.addDnsServer(dns);
        for (String route : config.getAllowedIps()) {
            String[] parts = route.split("/");
            builder.addRoute(parts[0], Integer.parseInt(parts[1]));
        }
        builder.setMtu(config.getMtu() > 0 ? config.getMtu() : 1280);
        builder.setBlocking(true);
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd == null) throw new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
        txBytes.set(0);
        reader = new TunReader(pfd.getFd(), txBytes::addAndGet);
        tun = pfd;
        currentTunnel = tunnel;
    }

    private void down() throws IOException {
        if (reader != null) reader.stop();
        if (tun != null) tun.close();
        reader = null;
        tun = null;
        currentTunnel = null;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    /** The tunnel's VpnService: the backend builds its tun through the running instance. */
    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            super.onCreate();
            vpnService = this;
        }

        @Override
        public void onDestroy() {
            if (vpnService == this) vpnService = null;
            super.onDestroy();
        }

        /** A start with no intent is the system starting the VPN as always-on. */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent == null && alwaysOnCallback != null) alwaysOnCallback.alwaysOnTriggered();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
