/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react;

/** Starts the application's React host against its activity, and lets go of it at the end. */
public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    private ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onCreate() {
        getReactHost().onHostResume(activity);
    }

    public void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }
}
