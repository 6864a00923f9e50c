/*
 * Maps OpenVPN state names to connection levels and caches one shared instance per name. The table
 * pairs each known name with a level, and fromString() builds and caches an instance from it the
 * first time a name is asked for.
 */
package com.renlalin.openvpn;

import java.util.HashMap;

/** State of an openvpn connection */
public class OpenVPNState {

  /**
   * Not initialized where declared. The constructor creates it on first use, so the NOT_CONNECTED
   * constant built during class setup finds a map.
   */
  private static HashMap<String, OpenVPNState> instances;

  public static final int LEVEL_NOT_CONNECTED = 0;
  public static final int LEVEL_CONNECTING_SERVER_NOT_REPLIED = 1;
  public static final int LEVEL_CONNECTING_SERVER_REPLIED = 2;
  public static final int LEVEL_CONNECTED = 3;
  public static final int LEVEL_WAITING = 4;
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
    {"FINISHED", LEVEL_NOT_CONNECTED}
  };

  /**
   * Registered under the empty name, so fromString("") returns this same instance.
   */
  public static final OpenVPNState NOT_CONNECTED = new OpenVPNState("", LEVEL_NOT_CONNECTED);
  private final String value;
  private final int level;

  private OpenVPNState(String value, int level) {
    this.value = value;
    this.level = level;
    if (instances == null) instances = new HashMap<>();
    instances.put(value, this);
  }

  /**
   * Example: the first call with "CONNECTED" builds a level-3 instance, which the constructor
   * caches, and later calls return that instance. An unknown name such as "FOO" returns
   * NOT_CONNECTED.
   */
  public static OpenVPNState fromString(final String name) {
    if (!instances.containsKey(name)) {
      for (Object[] c : config) {
        if (c[0].toString().equals(name)) {
          return new OpenVPNState(c[0].toString(), (int) c[1]);
        }
      }
      return NOT_CONNECTED;
    } else {
      return instances.get(name);
    }
  }

  public int getLevel() {
    return level;
  }

  public String toString() {
    return value;
  }
}
