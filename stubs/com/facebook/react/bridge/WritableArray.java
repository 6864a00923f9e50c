/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain list, as JS receives it. */
public class WritableArray extends ArrayList<Object> {
    public void pushMap(WritableMap map) {
        add(map);
    }
}
