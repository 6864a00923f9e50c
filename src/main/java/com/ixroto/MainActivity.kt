package com.ixroto

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {
  // Fragments are created through RNScreensFragmentFactory, and any saved instance
  // state is discarded so screens are not restored on startup.
  override fun onCreate(savedInstanceState: Bundle?) {
    // The factory must be set before super.onCreate, since the fragment manager uses it when it
    // builds fragments during that call.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    // Passing null instead of savedInstanceState drops any saved fragment state, so no screen is
    // rebuilt from a previous process.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "IxroTo"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          // If you opted-in for the New Architecture, we enable the Fabric Renderer.
          DefaultNewArchitectureEntryPoint.fabricEnabled
      )
}
