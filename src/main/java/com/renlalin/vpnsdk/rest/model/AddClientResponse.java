package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of AddClient: the new client's id.
 */
public class AddClientResponse extends CommonResponse {
    /**
     * Null when the answer carries no clid.
     */
    @SerializedName("clid")
    public String clientId;
}
