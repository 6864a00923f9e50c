/* Stand-in for the WireGuard tunnel library (not its code): the served library's backend needs Android-only native code. */
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN, TOGGLE, UP
    }
}
