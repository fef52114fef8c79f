package world.fennec.quietlane.tunnel

import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject
import world.fennec.quietlane.mobile.Engine
import world.fennec.quietlane.mobile.Mobile
import world.fennec.quietlane.mobile.Options
import world.fennec.quietlane.mobile.Platform

/**
 * the VPN service hosting the engine. it provides the TUN descriptor
 * ([applyNetwork]) and protected sockets ([protect]), along with the other
 * [Platform] callbacks the engine makes.
 */
class QuietlaneVpnService : VpnService(), Platform {

    private var iface: ParcelFileDescriptor? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var tokens: TokenStore

    override fun onCreate() {
        super.onCreate()
        tokens = TokenStore.create(this)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // a stop request is handled right away on the calling thread and returns without starting
        // the worker thread.
        if (intent?.action == ACTION_STOP) {
            disconnect()
            return START_NOT_STICKY
        }
        val start = intent?.extras
        // engine start and login can take time, so they run off the main thread.
        Thread {
            try {
                state = "connecting"
                // an engine already in the process is reused, so the hostname extra only counts on
                // the first start.
                // one lock, so two quick starts never start two engines.
                val eng = synchronized(Companion) { engine ?: startEngine(start?.getString("hostname")) }
                watchNetwork()
                // sign-out still needs a running engine, which is why it is started first and then
                // torn down.
                if (start?.getString("sign_out") == "1") {
                    runCatching { eng.signOut() }
                    disconnect()
                } else {
                    val coordinator = start?.getString("coordinator_url")
                    val key = start?.getString("auth_key")
                    // a restart with a null intent has no extras and lands in the else branch,
                    // resuming with stored state.
                    if (!coordinator.isNullOrEmpty() && !key.isNullOrEmpty()) {
                        eng.login(coordinator, key)
                    } else {
                        eng.setRunning(true)
                    }
                    val panelUrl = start?.getString("panel_url")
                    val phoneId = start?.getString("device_id")
                    val phoneToken = start?.getString("device_token")
                    // the device token is passed on only when all three extras are present.
                    if (panelUrl != null && phoneId != null && phoneToken != null) {
                        eng.setDeviceToken(panelUrl, phoneId, phoneToken)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "starting the tunnel", e)
                // disconnect also drops the network watch registered above.
                disconnect()
            }
        }.start()
        // sticky, so the system restarts the service with a null intent after killing it.
        return START_STICKY
    }

    /** starts the engine with its data in the app's private files directory
     *  and records it as the shared [engine].
     */
    private fun startEngine(hostname: String?): Engine {
        val options = Options().apply {
            dataDir = File(filesDir, "engine").path
            // no descriptor at start; the tunnel arrives later through [applyNetwork].
            tunFD = -1
            // falls back from the extra to the device name setting, then to the model.
            this.hostname = hostname ?: Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
            osVersion = Build.VERSION.RELEASE
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
            appVersion = runCatching {
                packageManager.getPackageInfo(packageName, 0).versionName
            }.getOrNull() ?: ""
        }
        val eng = Mobile.start(options, this)
        engine = eng
        val prefs = getSharedPreferences("quietlane", MODE_PRIVATE)
        if (prefs.contains("allowIncoming")) eng.setAllowIncoming(prefs.getBoolean("allowIncoming", false))
        return eng
    }

    /** stops the engine's data plane, drops the tunnel and the network watch,
     *  and stops the service. engine errors are swallowed.
     */
    private fun disconnect() {
        // the engine stops using the tunnel before its descriptor is closed.
        runCatching { engine?.setRunning(false) }
        closeInterface()
        netCallback?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        netCallback = null
        state = "disconnected"
        stopSelf()
    }

    override fun onRevoke() {
        disconnect()
    }

    override fun onDestroy() {
        instance = null
        // the engine itself is kept, so a later start in the same process
        // reuses it.
        super.onDestroy()
    }

    private fun closeInterface() {
        runCatching { iface?.close() }
        iface = null
    }

    /** follows the default network: on every link change it hands the engine
     *  the current default interface name, and an empty one when the network
     *  is lost.
     */
    private fun watchNetwork() {
        // registering once keeps repeated starts from stacking callbacks.
        if (netCallback != null) return
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                engine?.networkChanged(lp.interfaceName ?: "")
            }

            override fun onLost(network: Network) {
                engine?.networkChanged("")
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        netCallback = callback
    }

    // *** Platform (engine -> app) ***

    override fun log(line: String?) {
        if (line != null) Log.d(TAG, line)
    }

    /**
     * returns the TUN descriptor, -1 when there are no addresses, and -2 for a null config or any
     * failure.
     */
    override fun applyNetwork(config: String?): Int {
        if (config == null) return -2
        val o = JSONObject(config)
        val addrs = o.getJSONArray("addresses")
        if (addrs.length() == 0) {
            // no addresses: drop the tunnel, the engine keeps running
            closeInterface()
            if (state == "connected") state = "disconnected"
            return -1
        }
        return try {
            val builder = Builder()
                .setSession("Quietlane")
                .setMtu(o.optInt("mtu", MTU))
            addrs.forEachPrefix { ip, prefix -> builder.addAddress(ip, prefix) }
            // every route is added, a default route (prefix 0) included.
            o.getJSONArray("routes").forEachPrefix { ip, prefix -> builder.addRoute(ip, prefix) }
            // excluded routes bypass the tunnel; loopback is never excluded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                o.getJSONArray("excluded_routes").forEachPrefix { ip, prefix ->
                    if (!InetAddress.getByName(ip).isLoopbackAddress) {
                        builder.excludeRoute(IpPrefix(InetAddress.getByName(ip), prefix))
                    }
                }
            }
            val dnsServers = o.getJSONArray("dns_servers")
            for (i in 0 until dnsServers.length()) builder.addDnsServer(dnsServers.getString(i))
            val searchDomains = o.getJSONArray("search_domains")
            for (i in 0 until searchDomains.length()) builder.addSearchDomain(searchDomains.getString(i))
            // the engine gets a non-blocking descriptor.
            builder.setBlocking(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the tunnel reports itself as unmetered.
                builder.setMetered(false)
            }
            // establish returns null when the app is not prepared as the VPN.
            val pfd = builder.establish() ?: return -2
            // leapfrog: the previous descriptor closes only after the new one is
            // up, so a rebuild never opens a window without a TUN.
            val previous = iface
            iface = pfd
            state = "connected"
            // the engine uses the raw descriptor; iface keeps it, so closeInterface closes it.
            pfd.fd.also { previous?.runCatching { close() } }
        } catch (e: Exception) {
            Log.e(TAG, "applying the tunnel settings", e)
            -2
        }
    }

    private inline fun JSONArray.forEachPrefix(f: (ip: String, prefix: Int) -> Unit) {
        for (i in 0 until length()) {
            val parts = getString(i).split("/")
            if (parts.size == 2) f(parts[0], parts[1].toInt())
        }
    }

    /**
     * a protected socket's traffic goes around the VPN, so engine sockets do not loop into the
     * tunnel.
     */
    override fun protect(fd: Int): Boolean =
        super<VpnService>.protect(fd)

    /**
     * an empty string means no token is stored.
     */
    override fun loadDeviceToken(): String = tokens.load() ?: ""

    override fun saveDeviceToken(json: String?): Boolean {
        if (json == null) return false
        return runCatching { tokens.save(json) }.isSuccess
    }

    override fun deleteDeviceToken(): Boolean = runCatching { tokens.delete() }.isSuccess

    override fun interfaces(): String {
        val out = JSONArray()
        // an error stops the listing and the interfaces gathered so far are still returned.
        runCatching {
            for (iface in NetworkInterface.getNetworkInterfaces()) {
                val addrs = JSONArray()
                for (ia in iface.interfaceAddresses) {
                    val addr = ia.address ?: continue
                    // drops an IPv6 scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
                    val host = addr.hostAddress?.substringBefore('%')
                    addrs.put("$host/${ia.networkPrefixLength}")
                }
                out.put(
                    JSONObject().apply {
                        put("name", iface.name)
                        put("index", iface.index)
                        put("mtu", iface.mtu)
                        put("up", iface.isUp)
                        put("loopback", iface.isLoopback)
                        put("point_to_point", iface.isPointToPoint)
                        put("multicast", iface.supportsMulticast())
                        put("addrs", addrs)
                    },
                )
            }
        }
        return out.toString()
    }

    override fun baseDNS(): String {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // only a non-VPN network with internet counts, so the tunnel's own DNS is never reported.
        val network = connectivity.allNetworks.firstOrNull { net ->
            connectivity.getNetworkCapabilities(net)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        } ?: return ""
        val lp = connectivity.getLinkProperties(network) ?: return ""
        val servers = lp.dnsServers.joinToString(" ") { it.hostAddress?.substringBefore('%') ?: "" }
        val domains = lp.domains?.replace(",", " ") ?: ""
        return "$servers\n$domains"
    }

    companion object {
        const val ACTION_START = "world.fennec.quietlane.START"
        const val ACTION_STOP = "world.fennec.quietlane.STOP"

        private const val TAG = "Quietlane"

        /** the tunnel MTU when the config names none (see [applyNetwork]). */
        private const val MTU = 1280

        /** the live service and its runtime, for the UI to observe. */
        @Volatile var instance: QuietlaneVpnService? = null
        @Volatile var engine: Engine? = null
        @Volatile var state: String = "disconnected"
            private set(value) {
                field = value
                // the listener runs on the thread that set the state, often the start worker.
                onState?.invoke(stateJson())
            }
        var onState: ((String) -> Unit)? = null

        /** the tunnel snapshot: the state word and the engine's status (null while there is no engine). */
        fun stateJson(): String = JSONObject()
            .put("state", state)
            .put("status", engine?.let { JSONObject(it.status()) } ?: JSONObject.NULL)
            .toString()
    }
}
