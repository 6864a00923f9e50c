/*
 * Proxy settings made of a configuration template string plus DNS and DoH values, built from parts
 * or by Gson from JSON.
 */
package com.renlalin.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class XRConfig extends ProxySocksConfig implements Serializable {
    /**
     * Template text that XRayConfig fills in by replacing its placeholders before writing it to a
     * file.
     */
    @SerializedName("config")
    String config;

    public XRConfig(String serverAddress, String config, String dns1, String dns2, String dnsIP, String dohHost, String dohPath) {
        this.config = config;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.dnsIP = dnsIP;
        this.dohHost = dohHost;
        this.dohPath = dohPath;
        this.serverAddress = serverAddress;
    }

    public static XRConfig fromJSON(String json) {
        return new Gson().fromJson(json, XRConfig.class);
    }
}
