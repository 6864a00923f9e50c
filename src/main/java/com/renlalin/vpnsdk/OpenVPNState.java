/*
 * Maps connection state names to one of five levels and keeps one instance per name seen.
 * fromString returns an instance already registered for the name. Otherwise it creates one from
 * the config table and registers it, or returns NOT_CONNECTED for a name not in the table.
 */
package com.renlalin.vpnsdk;

import java.util.HashMap;

public class OpenVPNState {

    public static final int LEVEL_NOT_CONNECTED = 0;

    public static final int LEVEL_CONNECTING_SERVER_NOT_REPLIED = 1;

    public static final int LEVEL_CONNECTING_SERVER_REPLIED = 2;

    public static final int LEVEL_CONNECTED = 3;

    public static final int LEVEL_WAITING = 4;

    /**
     * Has no initializer, so the constructor creates the map on first use. That first use is
     * NOT_CONNECTED during class initialization, registered under the empty name.
     */
    private static HashMap<String, OpenVPNState> instances;

    /**
     * Example: "TCP_CONNECT" gives level 2 and "RECONNECTING" gives level 4. "EXITING" and
     * "FINISHED" both give level 0 but keep their own names.
     */
    private static final Object[][] config = {
            {"CONNECTING", LEVEL_CONNECTING_SERVER_NOT_REPLIED},
            {"WAIT", LEVEL_CONNECTING_SERVER_NOT_REPLIED},
            {"AUTH", LEVEL_CONNECTING_SERVER_NOT_REPLIED},
            {"GET_CONFIG", LEVEL_CONNECTING_SERVER_REPLIED},
            {"TCP_CONNECT", LEVEL_CONNECTING_SERVER_REPLIED},
            {"ASSIGN_IP", LEVEL_CONNECTING_SERVER_REPLIED},
            {"ADD_ROUTES", LEVEL_CONNECTING_SERVER_REPLIED},
            {"CONNECTED", LEVEL_CONNECTED},
            {"RECONNECTING", LEVEL_WAITING},
            {"EXITING", LEVEL_NOT_CONNECTED},
            {"FINISHED", LEVEL_NOT_CONNECTED},
    };

    public static final OpenVPNState NOT_CONNECTED = new OpenVPNState("", LEVEL_NOT_CONNECTED);
    public static final OpenVPNState CONNECTED = OpenVPNState.fromString("CONNECTED");
    private final String value;

    private final int level;

    private OpenVPNState(String value, int level) {
        this.value = value;
        this.level = level;
        if (instances == null)

            instances = new HashMap<>();
        instances.put(value, this);
    }

    public static OpenVPNState fromString(String value) {
        if (instances != null && instances.containsKey(value))
            return instances.get(value);

        for (Object[] state : config)

            if (state[0].toString().equals(value))
                return new OpenVPNState(state[0].toString(), (int) state[1]);

        return NOT_CONNECTED;
    }


    public int getLevel() {
        return level;
    }

    public String toString() {
        return value;
    }
}
