/*
 * Holds the SOCKS server address, DNS IP, DoH host and path, and two DNS servers, and serializes
 * them to JSON with Gson under the annotated key names.
 */
package com.renlalin.openvpn;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** Proxy Socks configuration */
public class ProxySocksConfig implements Serializable {

  @SerializedName("serverAddress")
  String serverAddress;

  @SerializedName("dnsIP")
  String dnsIP;

  @SerializedName("dohHost")
  String dohHost;

  @SerializedName("dohPath")
  String dohPath;

  @SerializedName("dns1")
  String dns1;

  @SerializedName("dns2")
  String dns2;

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
