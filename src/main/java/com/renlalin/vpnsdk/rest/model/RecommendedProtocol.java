package com.renlalin.vpnsdk.rest.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A protocol recommended by the provider; printed as JSON, the form in which it reaches JS.
 */
public class RecommendedProtocol {
    @SerializedName("name")
    public String name;
    @SerializedName("port")
    public int port;

    @Override
    public String toString() {
        // Written with its JSON keys, and a missing port prints as 0.
        return new Gson().toJson(this);
    }
}
