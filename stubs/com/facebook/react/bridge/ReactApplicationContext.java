/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application context that the modules see: it holds the current activity, the modules built
 * against it, and hands every event a module emits to the listeners that play the JS side.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> modules = new CopyOnWriteArrayList<>();
    private final List<RCTDeviceEventEmitter> listeners = new CopyOnWriteArrayList<>();
    private final RCTDeviceEventEmitter emitter = (eventName, data) -> {
        for (RCTDeviceEventEmitter listener : listeners) listener.emit(eventName, data);
    };
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModules(List<NativeModule> added) {
        modules.addAll(added);
    }

    /** The module of that name, or null. */
    public NativeModule getNativeModule(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) return module;
        }
        return null;
    }

    public void addEventListener(RCTDeviceEventEmitter listener) {
        listeners.add(listener);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Only RCTDeviceEventEmitter casts here, and other interfaces throw ClassCastException,
        // while React Native returns a proxy for any JS module.
        return jsInterface.cast(emitter);
    }
}
