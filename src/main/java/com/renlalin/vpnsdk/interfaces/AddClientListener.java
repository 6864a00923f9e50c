/*
 * Callback for adding a client; failure carries a result string.
 */
package com.renlalin.vpnsdk.interfaces;

public interface AddClientListener {
    public void onSuccess();
    public void onFailed(String result);
}
