/* Stand-in for react-native-screens (not its code): its screens are React Native views, which cannot load on the JVM. */
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

/** Builds fragments as the default factory does; no screen fragment is ever restored here. */
public class RNScreensFragmentFactory extends FragmentFactory {
}
