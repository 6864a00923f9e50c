/*
 * Gson answer carrying an adblock string along with the result and message inherited from
 * CommonResponse.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class AdblockResponse extends CommonResponse {
    @SerializedName("adblock")
    public String adblock;

    public String getAdblock() {
        return adblock;
    }
}
