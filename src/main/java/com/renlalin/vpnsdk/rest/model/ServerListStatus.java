package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * When a server list last changed, in Unix seconds.
 */
public class ServerListStatus {
    /**
     * A missing value reads as 0, earlier than any real update.
     */
    @SerializedName("last_update")
    public long lastUpdate;
}
