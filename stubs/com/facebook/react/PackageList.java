/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;

/** The autolinked packages; none are linked here, so the list starts empty. */
public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
