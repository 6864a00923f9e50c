package com.renlalin.vpnsdk.rest.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One VPN server of a list; printed as JSON, the form in which it reaches JS.
 */
public class ServerInfo {
    @SerializedName("name")
    public String name;
    @SerializedName("ip")
    public String serverIP;
    @SerializedName("country")
    public String country;

    public String getCountry() {
        return country;
    }

    public String getServerIP() {
        return serverIP;
    }

    @Override
    public String toString() {
        // JS receives the key ip rather than serverIP, since Gson writes the @SerializedName
        // names. Null fields are left out.
        return new Gson().toJson(this);
    }
}
