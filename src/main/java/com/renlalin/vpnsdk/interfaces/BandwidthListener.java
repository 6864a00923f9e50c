package com.renlalin.vpnsdk.interfaces;

/**
 * Bandwidth request callback: response text on success, no detail otherwise.
 */
public interface BandwidthListener {
    public void onSuccess(String response);
    public void onFailed();
}
