/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public class DefaultReactHost {
    public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
        // This stub builds a new host on every call, while React Native keeps and returns one.
        return new ReactHost(context, packageList);
    }
}
