/*
 * Plugs the RenlaLin native module into React Native's package lookup, which calls both factory
 * methods while setting up a React context.
 */
package com.ixroto.renlalin

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Gives React Native the RenlaLin module; it has no views. */
class RenlaLinPackage : ReactPackage {
  /**
   * Each call builds a fresh RenlaLinModule bound to the context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(RenlaLinModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> =
    emptyList()
}
