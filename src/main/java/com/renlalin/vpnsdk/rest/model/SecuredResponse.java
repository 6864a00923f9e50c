/*
 * Gson answer holding a single flag, where a missing secured key reads as false.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

public class SecuredResponse {
    @SerializedName("secured")
    public boolean secured;

    public boolean isSecured() {
        return secured;
    }
}
