/*
 * Adblock request callback: response text or error text.
 */
package com.renlalin.vpnsdk.interfaces;

public interface AdblockListener {
    public void onSuccess(String response);
    public void onFailed(String error);
}
