/*
 * Runs the app's whole sequence once as a JUnit test and prints each result: device name, consent,
 * a start with the network file and properties, waiting for connected, then state, incoming
 * access, status, the built tunnel, stop, sign-out and the stored device check.
 */
package world.fennec.quietlane.example

import android.app.Activity
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import world.fennec.quietlane.stubs.AndroidKeyStoreStandIn
import world.fennec.quietlane.stubs.ShadowVpnServiceBuilder

/**
 * The start: plays Expo and the app's JavaScript under Robolectric (README). Its input: the network
 * file that the engine's coordinator stand-in reads (-Dquietlane.network, else example/network.json),
 * -Dquietlane.authKey and -Dquietlane.hostname.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // Sends Android log output to standard output beside the printed results.
        ShadowLog.stream = System.out
        // Must run before any sealing so that KeystoreSealer finds an "AndroidKeyStore" provider.
        AndroidKeyStoreStandIn.install()
        val network = File(System.getProperty("quietlane.network", "example/network.json")).absolutePath
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ExpoHost(activity) { println("onStateChange: $it") }
        fun show(call: String, result: Any?) = println("$call -> $result")

        show("deviceName()", host.call("deviceName"))
        // prepare's promise stays pending until the dialog's result arrives.
        val consent = host.callLater("prepare")
        // the user accepts the system's consent dialog
        val dialog = shadowOf(activity).nextStartedActivityForResult
        // Makes later VpnService.prepare calls report consent as already given.
        ShadowVpnService.setPrepareResult(null)
        // Uses the dialog's own request code, since the module answers only that code.
        host.definition.onActivityResult(activity, OnActivityResultPayload(dialog.requestCode, Activity.RESULT_OK))
        show("prepare()", consent.value)

        val config = mapOf(
            "coordinator_url" to network,
            "auth_key" to System.getProperty("quietlane.authKey", "quietlane-example-key"),
            "hostname" to System.getProperty("quietlane.hostname", "example-phone"),
        )
        show("start($config)", host.call("start", config))
        // Blocks for up to ten seconds until the connected event arrives.
        host.await("connected")
        show("state()", host.call("state"))
        show("setAllowIncoming(true)", host.call("setAllowIncoming", true))
        show("status()", host.call("status"))
        println("tunnel: ${ShadowVpnServiceBuilder.tunnel}")
        show("stop()", host.call("stop"))
        show("signOut()", host.call("signOut"))
        show("hasDevice()", host.call("hasDevice"))
    }
}
