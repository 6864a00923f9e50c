package com.renlalin.vpnsdk.interfaces;

/**
 * Payload-free callback; VpnConfig chains config and key requests through it.
 */
public interface ResultListener {
    public void onSuccess();
    public void onFailed();
}
