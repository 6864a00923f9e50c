package com.ixroto

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.ixroto.renlalin.RenlaLinPackage

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    // Added by hand because PackageList only lists autolinked packages; without it the
    // RenlaLin module is not visible to JS.
    packages.add(RenlaLinPackage())
    DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  override fun onCreate() {
    super.onCreate()
    // Runs after super.onCreate so the application context is ready before React Native loads.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
