/*
 * A WireGuard backend Tunnel with a fixed name that passes each state change on to an optional
 * listener.
 */
package com.renlalin.openvpn;

import com.wireguard.android.backend.Tunnel;

public class WgTunnel implements Tunnel {
    private final StateChangeListener stateChangeListener;

    public WgTunnel(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    @Override
    public String getName() {
        return "VPNWH_Tunnel";
    }

    @Override
    public void onStateChange(Tunnel.State state) {
        // With no listener, state changes are dropped.
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(state);
        }
    }

    public interface StateChangeListener {
        void onStateChanged(Tunnel.State newState);
    }
}
