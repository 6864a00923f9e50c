/*
 * Contract for a VPN backend: it starts from a config and protocol and may throw IOException, it
 * stops, and it reports running and initialized state.
 */
package com.renlalin.openvpn;

import java.io.IOException;

public interface IVPNInstance {
    boolean isRunning();

    void start(OpenVPNConfig cfg, String protocol) throws IOException;

    void stop();

    boolean initialized();
}
