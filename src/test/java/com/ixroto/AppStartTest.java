/*
 * Starts the app's activity under Robolectric and checks how the React host is wired. The RenlaLin
 * module must be found under that name, the live React context must point at the started activity,
 * and the fragment manager must use the react-native-screens factory.
 */
package com.ixroto;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.ixroto.renlalin.RenlaLinModule;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsTheHostWithTheRenlaLinModule() {
        // setup() takes the activity through its full startup before any check runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // A null context here makes the next line fail with a NullPointerException.
        ReactApplicationContext context = app.getReactHost().getCurrentReactContext();
        assertTrue(context.getNativeModule("RenlaLin") instanceof RenlaLinModule);
        assertSame(activity, context.getCurrentActivity());
        assertTrue(activity.getSupportFragmentManager().getFragmentFactory() instanceof RNScreensFragmentFactory);
    }
}
