/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

public class GoBackend {
    private final Context context;

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback cb) {
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return Tunnel.State.DOWN;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics(0, 0);
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        return state;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    public static class VpnService extends android.net.VpnService {
    }
}
