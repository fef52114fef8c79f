/*
 * Plays Expo's host for QuietlaneTunnelModule in a JVM test. The first intent the module starts
 * creates the one service controller, and later intents reach that same instance as new start
 * commands. The event list and the seen cursor are shared by the event callback and await, so
 * awaits must follow the order in which states are pushed.
 */
package world.fennec.quietlane.example

import android.app.Activity
import android.app.Application
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import world.fennec.quietlane.tunnel.QuietlaneTunnelModule
import world.fennec.quietlane.tunnel.QuietlaneVpnService

/**
 * Expo's part, under Robolectric: creates the module over the application and [activity], fires
 * OnCreate, calls the module's functions by name, collects its onStateChange events, and hands each
 * intent that the module starts to the service as Android would.
 */
class ExpoHost(activity: Activity?, private val onEvent: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    val module = QuietlaneTunnelModule()
    val definition = module.definition()
    val events = CopyOnWriteArrayList<String>()
    var service: ServiceController<QuietlaneVpnService>? = null
        private set
    private var startId = 0
    private var seen = 0

    init {
        module.appContext = AppContext(app, activity) { name, body ->
            if (name == "onStateChange") {
                // Only onStateChange is kept, and its body must be a JSON String for await to
                // parse; any other body fails the cast.
                events += body as String
                onEvent(body)
            }
        }
        definition.onCreate()
    }

    /** calls a function as the JavaScript side would; the result, or the pending promise's null. */
    fun call(name: String, vararg args: Any?): Any? = callLater(name, *args).value

    /** the promise of a call that resolves later, such as prepare's. */
    fun callLater(name: String, vararg args: Any?): Promise =
        Promise().also { definition.functions.getValue(name)(args.toList(), it); deliver() }

    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val running = service ?: Robolectric.buildService(QuietlaneVpnService::class.java, intent).create()
            service = running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** waits for the next onStateChange event with this state word. */
    fun await(state: String) = until("an onStateChange '$state' in $events") {
        // With events [connecting, connected] and seen 0, await("connected") finds index 1 and
        // sets seen to 2, so the next await looks only at later events.
        val next = events.drop(seen).indexOfFirst { JSONObject(it).getString("state") == state }
        (next >= 0).also { if (it) seen += next + 1 }
    }

    /** waits, as for the service's start worker, until [done] holds. */
    fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Throws IllegalStateException after ten seconds; done() is tried first, so a
            // condition already true returns at once.
            check(System.currentTimeMillis() < deadline) { "waited 10 s for $what" }
            Thread.sleep(10)
        }
    }
}
