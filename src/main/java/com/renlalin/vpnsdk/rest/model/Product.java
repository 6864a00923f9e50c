package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * One product (plan) of an account, with the VPN credentials that go with it.
 */
public class Product {
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("status")
    public String status;
    @SerializedName("product_type")
    public String productType;
    @SerializedName("nextduedate")
    public String nextDueDate;
    /**
     * A long, unlike nextduedate, which stays the provider's string. A missing value reads as 0.
     */
    @SerializedName("expired_ts")
    public long expiredTs;
    @SerializedName("username")
    public String vpnUserName;
    @SerializedName("password")
    public String vpnUserPassword;
}
