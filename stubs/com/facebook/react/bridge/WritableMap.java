/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A plain map, as JS receives it. */
public class WritableMap extends LinkedHashMap<String, Object> {
    public void putNull(String key) {
        put(key, null);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
