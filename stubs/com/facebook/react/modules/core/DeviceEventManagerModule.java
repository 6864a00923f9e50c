/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS side's event emitter. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
