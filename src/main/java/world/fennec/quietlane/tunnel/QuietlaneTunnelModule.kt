package world.fennec.quietlane.tunnel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The native tunnel endpoint, built on the Android VpnService API:
 *
 *   - prepare():   ask the OS to grant VPN consent for this app
 *   - start/stop:  the VpnService that runs the tunnel
 *   - state:       the tunnel snapshot (pull)
 *   - onStateChange: the same snapshot pushed from inside the service
 *   - [signOut]:   stop the tunnel and delete the device credential
 *
 * The device credential is handed over through [saveDevice] and kept in
 * [TokenStore].
 */
class QuietlaneTunnelModule : Module() {

  /**
   * Throws if the React context is gone, so every call that uses it fails instead of running
   * without a context.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  private var consent: Promise? = null

  /** Plain, non-secret preferences read and written by getPreference/setPreference. */
  private val prefs: SharedPreferences by lazy {
    context.getSharedPreferences("quietlane", Context.MODE_PRIVATE)
  }

  /** Store for the device credential. */
  private val tokens by lazy { TokenStore.create(context) }

  override fun definition() = ModuleDefinition {
    Name("QuietlaneTunnel")

    /**
     * Fired by QuietlaneVpnService whenever the tunnel status changes, through
     * a callback installed on module creation.
     */
    Events("onStateChange")

    OnCreate {
      // The service holds one static callback; each module creation replaces it so events go to
      // the current module instance.
      QuietlaneVpnService.onState = { json -> this@QuietlaneTunnelModule.sendEvent("onStateChange", json) }
    }

    /** Does this install hold a device credential? */
    AsyncFunction("hasDevice") {
      tokens.load() != null
    }

    /** Persist the device credential. See [TokenStore.save]. */
    AsyncFunction("saveDevice") { deviceToken: String ->
      tokens.save(deviceToken)
    }

    AsyncFunction("deleteDevice") {
      tokens.delete()
    }

    /**
     * Request VPN consent. Resolves `true` when the OS grants it (immediately
     * if already granted, via the system dialog otherwise), `false` if the
     * user declines or there is no activity to show the dialog from.
     */
    AsyncFunction("prepare") { promise: Promise ->
      val intent = VpnService.prepare(this@QuietlaneTunnelModule.context)
      if (intent == null) {
        // Already granted.
        promise.resolve(true)
      } else {
        val currentActivity = appContext.currentActivity
        if (currentActivity == null) {
          promise.resolve(false)
        } else {
          // The promise is parked here and resolved later in OnActivityResult, which matches the
          // dialog's result by CONSENT_REQUEST.
          consent = promise
          currentActivity.startActivityForResult(intent, CONSENT_REQUEST)
        }
      }
    }

    /**
     * Start the tunnel: every config entry travels to the service as a
     * string extra.
     */
    AsyncFunction("start") { config: Map<String, String> ->
      val intent = Intent(context, QuietlaneVpnService::class.java)
        .setAction(QuietlaneVpnService.ACTION_START)
      for ((key, value) in config) {
        intent.putExtra(key, value)
      }
      context.startService(intent)
      // Returning Unit keeps the ComponentName from startService out of the JS result.
      Unit
    }

    /** Stop the tunnel by sending the service a STOP action. */
    AsyncFunction("stop") {
      context.startService(
        Intent(context, QuietlaneVpnService::class.java).setAction(QuietlaneVpnService.ACTION_STOP)
      )
      Unit
    }

    /** Snapshot of the tunnel state. */
    AsyncFunction("state") {
      QuietlaneVpnService.stateJson()
    }

    /** Status snapshot. See [state]. */
    AsyncFunction("status") {
      QuietlaneVpnService.stateJson()
    }

    /** Set whether incoming connections are allowed. */
    AsyncFunction("setAllowIncoming") { allow: Boolean ->
      prefs.edit().putBoolean("allowIncoming", allow).apply()
      QuietlaneVpnService.engine?.setAllowIncoming(allow)
    }

    /** Sign out: stop the tunnel, then delete the device credential. */
    AsyncFunction("signOut") {
      // Stop the tunnel so it isn't running on a deleted credential.
      context.startService(
        Intent(context, QuietlaneVpnService::class.java).setAction(QuietlaneVpnService.ACTION_STOP)
      )
      tokens.delete()
    }

    /** Read a stored preference; null if unset. */
    AsyncFunction("getPreference") { key: String ->
      prefs.getString(key, null)
    }

    /** Store a preference; a null value removes it. */
    AsyncFunction("setPreference") { key: String, value: String? ->
      val e = prefs.edit()
      // Removing rather than storing null makes getPreference return null again for this key.
      if (value == null) e.remove(key) else e.putString(key, value)
      e.apply()
    }

    /** The device's user-visible name, falling back to manufacturer and model. */
    Function("deviceName") {
      // This setting can be missing on some devices, which gives null here and selects the
      // fallback.
      Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        ?: "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    // Receive consent results: resolves the pending `prepare()` promise.
    OnActivityResult { _, payload ->
      if (payload.requestCode == CONSENT_REQUEST) {
        consent?.resolve(payload.resultCode == Activity.RESULT_OK)
        // Clearing it means a later result carrying the same request code resolves nothing, since
        // the call above is skipped when no request is pending.
        consent = null
      }
    }
  }

  companion object {
    /**
     * Only activity results with this code are treated as the consent answer, so no other request
     * from the host activity should use it.
     */
    private const val CONSENT_REQUEST = 7301
  }
}
