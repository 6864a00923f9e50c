/*
 * Byte counters mapped by Gson: current up and down, plus running up_total and down_total.
 */
package com.renlalin.openvpn;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class TunStats implements Serializable {
    @SerializedName("up")
    long up;
    @SerializedName("down")
    long down;
    @SerializedName("up_total")
    long up_total;
    @SerializedName("down_total")
    long down_total;
}
