/*
 * A ProxyVPNInstance that runs libxray.so in Engine mode (udpProxy() is true). It writes the
 * executable's configuration file into the cache directory before launch.
 */
package com.renlalin.openvpn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class XRVPNInstance extends ProxyVPNInstance {

    public XRVPNInstance(Context context, OpenVPNService service) {
        super(context, service);
    }

    @Override
    protected String executableName() {
        return "libxray.so";
    }

    @Override
    protected Boolean udpProxy() {
        return true;
    }

    @Override
    protected ProxySocksConfig getSocksConfig(OpenVPNConfig config) {
        return config.getXRConfig();
    }

    @Override
    protected List<String> getExeParameters(ProxySocksConfig config) {
        XRConfig xrconfig = (XRConfig) config;
        XRayConfig cfg = new XRayConfig(xrconfig.config);
        String configPath = context.getCacheDir()+"/xr.conf";
        List<String> executableArgs = new ArrayList<>();

        if (cfg.writeConfig(configPath)) {
            executableArgs.add(appPath);
            executableArgs.add("-config="+configPath);
            executableArgs.add("-format=json");
        }
        return executableArgs;
    }
}
