/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Builds the native modules of its packages once, against a context that follows the current
 * activity; what would run the JS side gets the modules and their events from that context.
 */
public class ReactHost {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext reactContext;

    public ReactHost(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    /** Null until an activity has brought the host up. */
    public synchronized ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public synchronized void onHostResume(Activity activity) {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(context);
            for (ReactPackage reactPackage : packages) {
                reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
            }
        }
        reactContext.setCurrentActivity(activity);
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (reactContext != null && reactContext.getCurrentActivity() == activity) {
            reactContext.setCurrentActivity(null);
        }
    }
}
