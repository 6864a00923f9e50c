package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * A new pair of tokens, with their expiry times in Unix seconds.
 */
public class RefreshTokenResponse {
    /**
     * No result field: unlike CommonResponse, this answer carries only the new tokens.
     */
    @SerializedName("short_token")
    public String shortToken;
    @SerializedName("short_token_expire_ts")
    public long shortTokenExpireTs;
    @SerializedName("long_token")
    public String longToken;
    @SerializedName("long_token_expire_ts")
    public long longTokenExpireTs;
}
