// Stand-in for the Expo module API that QuietlaneTunnelModule calls (see expo/modules/kotlin/AppContext.kt):
// the module base class and its definition, kept so that a host can call each function by name.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    lateinit var appContext: AppContext

    fun sendEvent(name: String, body: Any?) = appContext.onEvent(name, body)

    abstract fun definition(): ModuleDefinitionData
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** a module's name, events, lifecycle hooks and functions; each function takes its arguments and a promise. */
class ModuleDefinitionData {
    var name = ""
    val events = mutableListOf<String>()
    var onCreate: () -> Unit = {}
    var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
    val functions = mutableMapOf<String, (args: List<Any?>, promise: Promise) -> Unit>()

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events += names }

    fun OnCreate(body: () -> Unit) { onCreate = body }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

    /**
     * Here Function is only an AsyncFunction that resolves its promise at once; in Expo it runs
     * synchronously.
     */
    fun Function(name: String, body: () -> Any?) = AsyncFunction(name, body)

    fun AsyncFunction(name: String, body: () -> Any?) {
        functions[name] = { _, promise -> promise.resolve(body()) }
    }

    /** a Promise parameter gets the call's own promise, which the body resolves when it can. */
    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { args, promise ->
            if (P0::class == Promise::class) body(promise as P0) else promise.resolve(body(args[0] as P0))
        }
    }

    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
        // Arguments are cast as given, without Expo's conversion of JavaScript values.
        functions[name] = { args, promise -> promise.resolve(body(args[0] as P0, args[1] as P1)) }
    }
}
