package com.ixroto.renlalin

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.renlalin.vpnsdk.VPNSDK
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_CONNECT
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_DISCONNECT
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_GET_ADBLOCK
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_GET_SERVLIST_BYGEO
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_GET_STATUS
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_LOGIN
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_LOGOUT
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_ADBLOCK
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_API_DOMAIN
import com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_VPN_TYPE

/**
 * React Native bridge for the RenlaLin framework.
 *
 * Registered via [RenlaLinPackage]. Asynchronous SDK notifications are emitted to JS on
 * the "RenlaLinNotification" event with a payload of the shape `{ notification, error, data }`,
 * where `data` is a plain object converted from the SDK payload.
 */
class RenlaLinModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), VPNSDK.CommandNotifyCB {

  override fun getName(): String = "RenlaLin"

  /**
   * Converts a Map/List/primitive graph into a WritableMap. Non-map values are wrapped
   * as `{ value: "<string>" }`.
   */
  @Suppress("UNCHECKED_CAST")
  private fun dataToWritable(data: Any?): WritableMap {
    val map = Arguments.createMap()
    if (data == null) return map
    if (data is Map<*, *>) {
      for ((key, value) in data) {
        // Entries whose key is not a String are skipped, since a WritableMap only takes string
        // keys.
        val k = key as? String ?: continue
        when (value) {
          null -> map.putNull(k)
          is Int -> map.putInt(k, value)
          is Double -> map.putDouble(k, value)
          is Boolean -> map.putBoolean(k, value)
          is List<*> -> {
            val arr = Arguments.createArray()
            // Every list item goes through dataToWritable, so primitive items become { value:
            // "<string>" } maps and a null item becomes an empty map.
            for (item in value) arr.pushMap(dataToWritable(item))
            map.putArray(k, arr)
          }
          is Map<*, *> -> map.putMap(k, dataToWritable(value))
          else -> map.putString(k, value.toString())
        }
      }
    } else {
      map.putString("value", data.toString())
    }
    return map
  }

  // The single notification entry point. Emitted to JS as the common payload shape.
  override fun onNotify(notification: Int, error: Int, data: Any?) {
    val payload = Arguments.createMap()
    payload.putInt("notification", notification)
    payload.putInt("error", error)
    // data is always a map, never null; a null payload arrives in JS as an empty object.
    payload.putMap("data", dataToWritable(data))
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("RenlaLinNotification", payload)
  }

  // -------------------------------------------------------------------------
  // Lifecycle
  // -------------------------------------------------------------------------

  @ReactMethod
  fun initSdk(promise: Promise) {
    // The SDK is initialized against the current activity, so this fails when called with no
    // activity in the foreground.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "No current activity to initialize the SDK with")
      return
    }
    // The module passes itself as the callback, so every later result arrives through onNotify.
    VPNSDK.InitOVSCore(this, activity)
    promise.resolve(true)
  }

  @ReactMethod
  fun finalizeSdk() {
    VPNSDK.FinalizeOVSCore()
  }

  // -------------------------------------------------------------------------
  // Configuration & auth
  // -------------------------------------------------------------------------

  @ReactMethod
  fun setApiDomain(domain: String, clientSideApiKey: String) {
    // Each CmdProc call passes this module as callback; results come back through onNotify, not
    // through a return value.
    VPNSDK.CmdProc(OVS_CMD_SET_API_DOMAIN, this, domain, clientSideApiKey)
  }

  @ReactMethod
  fun loginWithToken(shortToken: String) {
    VPNSDK.CmdProc(OVS_CMD_LOGIN, this, "\$\$short_token\$\$", shortToken)
  }

  @ReactMethod
  fun logout() {
    VPNSDK.CmdProc(OVS_CMD_LOGOUT, this)
  }

  // -------------------------------------------------------------------------
  // VPN control
  // -------------------------------------------------------------------------

  @ReactMethod
  fun setVpnType(vpnType: Int) {
    VPNSDK.CmdProc(OVS_CMD_SET_VPN_TYPE, this, vpnType)
  }

  @ReactMethod
  fun getServerListByGeo(premium: Boolean) {
    VPNSDK.CmdProc(OVS_CMD_GET_SERVLIST_BYGEO, this, premium)
  }

  @ReactMethod
  fun connectWireGuard(
    ip: String,
    serverName: String,
    port: Int,
    wgPubkey: String,
    ipv6LeakProtection: Boolean,
    killSwitch: Boolean
  ) {
    // Booleans are passed to CmdProc as 1 or 0 for these two flags, unlike setAdBlock, which
    // passes strings.
    VPNSDK.CmdProc(
      OVS_CMD_CONNECT, this, ip, serverName, port, wgPubkey,
      if (ipv6LeakProtection) 1 else 0,
      if (killSwitch) 1 else 0
    )
  }

  @ReactMethod
  fun disconnect() {
    VPNSDK.CmdProc(OVS_CMD_DISCONNECT, this)
  }

  @ReactMethod
  fun getStatus() {
    VPNSDK.CmdProc(OVS_CMD_GET_STATUS, this)
  }

  /** Best-effort reflection of the VPN transport, exposed as `{ connected, connecting }`. */
  @ReactMethod
  fun getSystemVpnStatus(promise: Promise) {
    val cm =
      reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, or no capabilities for it, connected is reported as false.
    val active = cm.activeNetwork
    val caps = if (active != null) cm.getNetworkCapabilities(active) else null
    val connected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
    val result = Arguments.createMap()
    result.putBoolean("connected", connected)
    // Always false; this check cannot tell when a VPN is still connecting.
    result.putBoolean("connecting", false)
    promise.resolve(result)
  }

  // -------------------------------------------------------------------------
  // Feature toggles
  // -------------------------------------------------------------------------

  @ReactMethod
  fun setAdBlock(enabled: Boolean) {
    // The flag is sent as the string "1" or "0", not as a number.
    VPNSDK.CmdProc(OVS_CMD_SET_ADBLOCK, this, if (enabled) "1" else "0")
  }

  @ReactMethod
  fun getAdBlock() {
    VPNSDK.CmdProc(OVS_CMD_GET_ADBLOCK, this)
  }

  // -------------------------------------------------------------------------
  // Push
  // These resolve immediately without doing any native work.
  // -------------------------------------------------------------------------

  @ReactMethod
  fun registerPushToken(token: String, promise: Promise) {
    promise.resolve(true)
  }

  @ReactMethod
  fun requestPushPermission(promise: Promise) {
    promise.resolve(true)
  }

  // No-op; listeners are not tracked on the native side.
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
