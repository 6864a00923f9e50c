package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The provider's common answer: result is "success" or an error word, message tells why.
 */
public class CommonResponse {
    /**
     * Null when the field is absent, so compare as "success".equals(result) to avoid a
     * NullPointerException.
     */
    @SerializedName("result")
    public String result;
    @SerializedName("message")
    public String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
