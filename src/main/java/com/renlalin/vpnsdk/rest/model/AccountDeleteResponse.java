package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The link at which the account holder confirms the deletion.
 */
public class AccountDeleteResponse extends CommonResponse {
    /**
     * Null when the answer carries no url.
     */
    @SerializedName("url")
    public String url;
}
