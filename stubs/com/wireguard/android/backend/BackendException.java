/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.android.backend;

public class BackendException extends Exception {
    private final Reason reason;

    public BackendException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    public enum Reason {
        VPN_NOT_AUTHORIZED, UNABLE_TO_START_VPN
    }
}
