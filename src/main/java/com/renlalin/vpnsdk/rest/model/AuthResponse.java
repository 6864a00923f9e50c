package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of the SDK install call: whether the key is accepted, and the protocols recommended for
 * the caller's region.
 */
public class AuthResponse {
    /**
     * This is not a CommonResponse: the answer uses success and status rather than result. A
     * missing success reads as false.
     */
    @SerializedName("success")
    public boolean success;
    @SerializedName("status")
    public String status;
    @SerializedName("message")
    public String message;
    /**
     * Null when the answer has no recommendations, so check it before iterating.
     */
    @SerializedName("geo_recommendation")
    public List<Recommendation> geoRecommendation;

    public boolean isSuccess() {
        return success;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public static class Recommendation {
        @SerializedName("country")
        public String country;
        @SerializedName("protocol")
        public RecommendedProtocol protocol;

        public RecommendedProtocol getProtocol() {
            return protocol;
        }
    }
}
