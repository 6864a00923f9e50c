package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.OpenVPNState;

/**
 * Callback receiving the new OpenVPNState when connection status changes.
 */
public interface ConnectStatusChangedListener {
    public void onStatusChanged(OpenVPNState newState);
}
