/*
 * Wraps one raw config string that callers read as Shadowsocks JSON or XR JSON, take unchanged
 * through getWGConfig, or write to a file.
 */
package com.renlalin.openvpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

public class OpenVPNConfig {
    private final String config;

    public OpenVPNConfig(String cfg) {
        this.config = cfg;
    }

    public ShadowSocksConfig getShadowsocksConfig() {
        return ShadowSocksConfig.fromJSON(config);
    }

    public String getWGConfig() {
        return config;
    }

    public XRConfig getXRConfig() {
        return XRConfig.fromJSON(config);
    }

    public void writeToFile(File filePath, String socketName, Context service) {
        try (FileOutputStream fOut = new FileOutputStream(filePath)) {
            // Replaces %%management%% with the socket name plus " unix" and %%tmp-dir%% with the
            // cache directory path before writing; any exception is dropped.
            fOut.write(config.replace("%%management%%", socketName + " unix")
                    .replace("%%tmp-dir%%", service.getCacheDir().toString()).getBytes());
        } catch (Exception ignore) {
        }
    }
}
