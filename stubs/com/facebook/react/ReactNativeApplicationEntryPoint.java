/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react;

import android.content.Context;

public class ReactNativeApplicationEntryPoint {
    /** React Native loads its native libraries here; on the JVM there are none to load. */
    public static void loadReactNative(Context context) {
    }
}
