/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.android.backend;

public class Statistics {
    private final long rx;
    private final long tx;

    public Statistics(long rx, long tx) {
        this.rx = rx;
        this.tx = tx;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }
}
