/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    /** There is no renderer here, Fabric or other. */
    public static boolean fabricEnabled = false;
}
