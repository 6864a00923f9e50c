/*
 * Proxy VPN backend that runs the libnaive.so executable, taking the server address and password
 * from the Shadowsocks-style JSON config, with udpProxy returning false.
 */
package com.renlalin.openvpn;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class NPVPNInstance extends ProxyVPNInstance {
    public NPVPNInstance(Context context, OpenVPNService vpnRunner) {
        super(context, vpnRunner);
    }

    @Override
    protected String executableName() {
        return "libnaive.so";
    }

    @Override
    protected Boolean udpProxy() {
        return false;
    }

    @Override
    protected ProxySocksConfig getSocksConfig(OpenVPNConfig config) {
        return config.getShadowsocksConfig();
    }

    @Override
    protected List<String> getExeParameters(ProxySocksConfig config) {
        ShadowSocksConfig shadowsocksConfig = (ShadowSocksConfig)config;
        ArrayList<String> params = new ArrayList<>();
        params.add(appPath);
        params.add("--listen=socks://127.0.0.1:26001");
        // The password goes into the proxy URL as its user-info part, URL-encoded.
        params.add("--proxy=https://" + Uri.encode(shadowsocksConfig.password) + "@" + shadowsocksConfig.serverAddress);
        return params;
    }
}
