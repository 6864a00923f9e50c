package com.renlalin.vpnsdk.interfaces;

public interface ConfigListener {
    /**
     * Callback that hands over a received configuration as text.
     */
    public void onConfigReceived(String config);
}
