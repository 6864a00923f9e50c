/*
 * Holds Shadowsocks server settings, built either from a "&&&"-separated credentials string or by
 * Gson from JSON.
 */
package com.renlalin.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShadowSocksConfig extends ProxySocksConfig implements Serializable {

    @SerializedName("serverPort")
    String serverPort;
    @SerializedName("cipher")
    String cipher;
    @SerializedName("password")
    String password;

    public ShadowSocksConfig(String serverAddress, String serverPort, String cipher, String credentials) {
        String[] split = credentials.split("&&&");
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.cipher = cipher;
        this.password = split[0];
        this.dns1 = split[1];
        this.dns2 = split[2];
        if (split.length > 3) {
            this.dohHost = split[3];
            this.dohPath = split[4];
            this.dnsIP = split[5];
        }
    }

    public static ShadowSocksConfig fromJSON(String json) {
        return new Gson().fromJson(json, ShadowSocksConfig.class);
    }
}
