/*
 * Gson fills these public fields from the login answer's JSON by their @SerializedName keys, and
 * any key missing from the JSON leaves its field at the Java default, null or 0.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the login calls: the account, its products and the tokens issued, or the code (417
 * with an hcaptcha token when a captcha is required).
 */
public class AccountDetailsResponse extends CommonResponse {
    /**
     * Reads 0 when the key is absent, because an int cannot be null.
     */
    @SerializedName("code")
    public int code;
    @SerializedName("hcaptcha")
    public String hCaptcha;
    @SerializedName("products")
    public Products products;
    @SerializedName("clid")
    public String clientId;
    @SerializedName("client_no")
    public String clientNo;
    @SerializedName("last_product_change")
    public long lastProductChange;
    @SerializedName("debug")
    public String debug;
    /**
     * Kept as the int that was sent, and 0 when absent.
     */
    @SerializedName("zt")
    public int isZT;
    @SerializedName("short_token")
    public String shortToken;
    @SerializedName("short_token_expire_ts")
    public long shortTokenExpireTs;
    @SerializedName("long_token")
    public String longToken;
    @SerializedName("long_token_expire_ts")
    public long longTokenExpireTs;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("company_name")
    public String companyName;

    /**
     * The getters return the public fields unchanged, so callers may read either way.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    /**
     * The JSON nests the list as products.product rather than a bare array, so this wrapper
     * mirrors that shape.
     */
    public static class Products {
        /**
         * Null when the products object has no product key.
         */
        @SerializedName("product")
        public List<Product> productList;
    }
}
