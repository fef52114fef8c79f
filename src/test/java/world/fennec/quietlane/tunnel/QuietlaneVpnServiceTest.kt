/*
 * Tests QuietlaneVpnService by what it leaves behind: the tunnel ShadowVpnServiceBuilder captured,
 * the engine's status JSON, the system network callback and the stored device token. Every login
 * uses example/network.json as coordinator_url, so the expected addresses, routes, DNS and MTU
 * come from that file; setUp resets the static engine so that each test starts a new one.
 */
package world.fennec.quietlane.tunnel

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import world.fennec.quietlane.example.ExpoHost
import world.fennec.quietlane.stubs.AndroidKeyStoreStandIn
import world.fennec.quietlane.stubs.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class QuietlaneVpnServiceTest {
    private lateinit var host: ExpoHost
    private val network = File("example/network.json").path

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        QuietlaneVpnService.engine = null
        host = ExpoHost(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Extras join the base config; an extra that reuses coordinator_url or auth_key replaces it,
     * since mapOf keeps a key's last pair.
     */
    private fun connect(vararg extras: Pair<String, String>) {
        host.call("start", mapOf("coordinator_url" to network, "auth_key" to "key", *extras))
        host.await("connected")
    }

    private fun status() = JSONObject(QuietlaneVpnService.engine!!.status())

    private val service get() = host.service!!.get()

    @Test
    fun startLogsInAndBuildsTheTunnelFromTheEnginesNetwork() {
        connect("hostname" to "phone-1", "panel_url" to "https://panel", "device_id" to "phone-topic")
        val tunnel = ShadowVpnServiceBuilder.tunnel!!
        assertEquals(listOf("100.64.0.7/32", "fd7a:115c:a1e0:0:0:0:0:7/128"), tunnel.addresses.map { it.toString() })
        // Excluded routes are kept as RTN_THROW routes, so partition splits them from the routes
        // the tunnel carries.
        val (excluded, routes) = tunnel.routes.partition { it.type == RouteInfo.RTN_THROW }
        assertEquals(listOf("100.64.0.0/10", "fd7a:115c:a1e0:0:0:0:0:0/48", "0.0.0.0/0"), routes.map { it.destination.toString() })
        assertEquals(listOf("192.168.1.0/24"), excluded.map { it.destination.toString() })
        assertEquals(listOf("100.100.100.100"), tunnel.dnsServers)
        assertEquals(listOf("quiet.example"), tunnel.searchDomains)
        assertEquals(1380, tunnel.mtu)
        assertFalse(tunnel.blocking || tunnel.isMetered)
        // The stored device token is the network file's full text.
        assertEquals(File(network).readText(), service.loadDeviceToken())
        assertEquals("Running", status().getString("state"))
        assertEquals("phone-1", status().getString("hostname"))
        // the push token needs all three extras
        assertTrue(status().isNull("push_topic"))
        // This second connect waits for a new connected event, since await skips events it has
        // already matched.
        connect("panel_url" to "https://panel", "device_id" to "phone-topic", "device_token" to "t")
        host.until("the push topic") { status().optString("push_topic") == "phone-topic" }
    }

    @Test
    fun aStartWithNoCredentialDisconnectsAndStops() {
        // tunnel is static and outlives each test, so it is cleared to prove that this start
        // builds none.
        ShadowVpnServiceBuilder.tunnel = null
        // There is no coordinator, auth key or stored credential to log in with.
        host.call("start", emptyMap<String, String>())
        host.await("disconnected")
        // Stopping is polled for, as it can follow the disconnected event.
        host.until("the service stopping itself") { shadowOf(service).isStoppedBySelf }
        assertNull(ShadowVpnServiceBuilder.tunnel)
    }

    @Test
    fun stopClosesTheTunnel() {
        connect()
        val descriptor = ShadowVpnServiceBuilder.descriptor!!
        host.call("stop")
        assertFalse(descriptor.fileDescriptor.valid())
        assertEquals("disconnected", JSONObject(QuietlaneVpnService.stateJson()).getString("state"))
        assertEquals("Stopped", status().getString("state"))
    }

    @Test
    fun applyNetworkRebuildsDropsAndRefuses() {
        connect()
        val first = ShadowVpnServiceBuilder.descriptor!!
        // One IPv4 address and nothing else, with no mtu.
        val plain = """{"addresses":["10.1.0.2/32"],"routes":[],"excluded_routes":[],"dns_servers":[],"search_domains":[]}"""
        val fd = service.applyNetwork(plain)
        val second = ShadowVpnServiceBuilder.descriptor!!
        assertNotSame(first, second)
        // applyNetwork returns the raw fd of the new tunnel, and the old descriptor is closed.
        assertEquals(second.fd, fd)
        assertFalse(first.fileDescriptor.valid())
        // With no mtu in the JSON, 1280 is used.
        assertEquals(1280, ShadowVpnServiceBuilder.tunnel!!.mtu)

        // Removing the address leaves "addresses":[]; with no address the answer is -1, the
        // current tunnel is closed and the state turns disconnected.
        assertEquals(-1, service.applyNetwork(plain.replace("\"10.1.0.2/32\"", "")))
        assertFalse(second.fileDescriptor.valid())
        assertEquals("disconnected", JSONObject(QuietlaneVpnService.stateJson()).getString("state"))
        assertEquals(-2, service.applyNetwork(null))
    }

    @Test
    fun answersTheEnginesQuestionsAndFollowsTheNetwork() {
        connect()
        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)
        // single asserts that the service registered exactly one network callback.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val wifi = connectivity.activeNetwork!!
        callback.onLinkPropertiesChanged(wifi, LinkProperties().apply { interfaceName = "wlan0" })
        assertEquals("wlan0", status().getString("interface"))
        callback.onLost(wifi)
        // A lost network clears the interface to an empty string.
        assertEquals("", status().getString("interface"))

        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(wifi, caps)
        shadowOf(connectivity).setLinkProperties(wifi, LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName("192.0.2.53"), InetAddress.getByName("198.51.100.53")))
            domains = "home.example,lan"
        })
        // baseDNS joins the servers with spaces, adds a newline, then lists the comma-separated
        // domains joined with spaces.
        assertEquals("192.0.2.53 198.51.100.53\nhome.example lan", service.baseDNS())

        val names = JSONArray(service.interfaces()).let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }
        assertEquals(NetworkInterface.getNetworkInterfaces().toList().map { it.name }, names)
    }

    @Test
    fun allowIncomingReachesTheEngineRunningAndAtTheNextStart() {
        connect()
        host.call("setAllowIncoming", true)
        assertTrue(status().getBoolean("allow_incoming"))
        host.call("stop")
        // With the engine cleared, the next connect makes a new one, so allow_incoming must be
        // kept outside the engine to still read true.
        QuietlaneVpnService.engine = null
        connect()
        assertTrue(status().getBoolean("allow_incoming"))
    }

    @Test
    fun aSignOutStartDeletesTheCredentialAndDisconnects() {
        connect()
        host.call("start", mapOf("sign_out" to "1"))
        host.await("disconnected")
        // The sign-out start empties the token, removes the sealed preference and leaves the
        // engine needing login.
        assertEquals("", service.loadDeviceToken())
        assertEquals("NeedsLogin", status().getString("state"))
        assertNull(host.app.getSharedPreferences("quietlane-device", Context.MODE_PRIVATE).getString("sealed", null))
    }
}
