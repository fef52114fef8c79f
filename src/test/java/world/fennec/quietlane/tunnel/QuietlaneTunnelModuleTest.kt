/*
 * Tests the module's JavaScript-facing functions through ExpoHost: credential storage,
 * preferences, device name, VPN consent, and starting, stopping and signing out. setUp clears the
 * static QuietlaneVpnService.engine before making a fresh host, so no engine carries over from an
 * earlier test.
 */
package world.fennec.quietlane.tunnel

import android.app.Activity
import android.content.Context
import android.provider.Settings
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVpnService
import world.fennec.quietlane.example.ExpoHost
import world.fennec.quietlane.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class QuietlaneTunnelModuleTest {
    private lateinit var activity: Activity
    private lateinit var host: ExpoHost

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        QuietlaneVpnService.engine = null
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = ExpoHost(activity)
    }

    @Test
    fun deviceCredentialIsSealedAndGarbledDataReadsAsNone() {
        host.call("saveDevice", """{"device":"secret-token"}""")
        assertEquals(true, host.call("hasDevice"))
        val stored = host.app.getSharedPreferences("quietlane-device", Context.MODE_PRIVATE)
        // The sealed credential must not contain the token's plain text in any stored value.
        assertFalse(stored.all.values.joinToString().contains("secret-token"))
        host.call("deleteDevice")
        assertEquals(false, host.call("hasDevice"))

        // One value is not base64 and one decodes but was never sealed; both must read as no
        // device rather than fail.
        for (garbled in listOf("not base64!", "c2VhbGVkIGJ5IG5vYm9keQ==")) {
            // commit writes at once, so the next hasDevice reads the garbled value.
            stored.edit().putString("sealed", garbled).commit()
            assertEquals(false, host.call("hasDevice"))
        }
    }

    @Test
    fun preferencesAreStoredAndNullRemoves() {
        host.call("setPreference", "theme", "dark")
        assertEquals("dark", host.call("getPreference", "theme"))
        // A null value removes the key, so the lookup gives null.
        host.call("setPreference", "theme", null)
        assertNull(host.call("getPreference", "theme"))
    }

    @Test
    fun deviceNameIsTheSettingElseManufacturerAndModel() {
        ShadowBuild.setManufacturer("Fennec")
        ShadowBuild.setModel("Q1")
        // Without a device_name setting, the name is the manufacturer and model joined by a space.
        assertEquals("Fennec Q1", host.call("deviceName"))
        Settings.Global.putString(host.app.contentResolver, "device_name", "Ann's phone")
        // A Settings.Global device_name takes precedence over the build fields.
        assertEquals("Ann's phone", host.call("deviceName"))
    }

    @Test
    fun prepareAnswersFromConsent() {
        // the dialog answers through OnActivityResult, by its own request code only
        for ((result, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val consent = host.callLater("prepare")
            val request = shadowOf(activity).nextStartedActivityForResult.requestCode
            // A result under another request code must leave the promise pending.
            host.definition.onActivityResult(activity, OnActivityResultPayload(request + 1, Activity.RESULT_OK))
            assertFalse(consent.resolved)
            host.definition.onActivityResult(activity, OnActivityResultPayload(request, result))
            assertEquals(granted, consent.value)
        }
        // With no activity to show the dialog, prepare answers false.
        assertEquals(false, ExpoHost(null).call("prepare"))
        ShadowVpnService.setPrepareResult(null)
        // With consent already given, prepare resolves at once without a dialog.
        assertEquals(true, host.call("prepare"))
    }

    @Test
    fun startThenStopPushesTheSnapshots() {
        host.call("start", mapOf("coordinator_url" to File("example/network.json").path, "auth_key" to "key"))
        host.await("connected")
        host.call("stop")
        // Exactly these three states, in order, with none repeated.
        assertEquals(listOf("connecting", "connected", "disconnected"), host.events.map { JSONObject(it).getString("state") })
        assertEquals("Stopped", JSONObject(host.events.last()).getJSONObject("status").getString("state"))
        // state gives the same JSON text as the last pushed event.
        assertEquals(host.events.last(), host.call("state"))
    }

    @Test
    fun signOutStopsTheServiceAndDeletesTheCredential() {
        host.call("start", mapOf("coordinator_url" to File("example/network.json").path, "auth_key" to "key"))
        host.await("connected")
        assertEquals(true, host.call("hasDevice"))
        host.call("signOut")
        // signOut makes the service stop itself through stopSelf.
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        assertEquals(false, host.call("hasDevice"))
    }
}
