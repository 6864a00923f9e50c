/* Stand-in for React Native (not its code): React Native's core is native Android code that cannot load on the JVM. */
package com.facebook.react;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** The activity that hosts React Native: it tells its delegate when it comes up and goes away. */
public abstract class ReactActivity extends FragmentActivity {
    private ReactActivityDelegate delegate;

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = createReactActivityDelegate();
        // This stub resumes the host at create, while React Native does so in onResume.
        delegate.onCreate();
    }

    @Override
    protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }
}
