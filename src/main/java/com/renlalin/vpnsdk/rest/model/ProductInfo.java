package com.renlalin.vpnsdk.rest.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A plan on offer; printed as JSON, the form in which it reaches JS.
 */
public class ProductInfo {
    @SerializedName("type")
    public String type;
    @SerializedName("name")
    public String name;
    @SerializedName("price")
    public String price;

    @Override
    public String toString() {
        // Gson writes the @SerializedName keys, so JS sees type, name and price.
        return new Gson().toJson(this);
    }
}
