// Stand-in for the Expo module API (React Native's native-module host) that QuietlaneTunnelModule
// calls: written from those calls only. Expo itself can't run here; a host (the start example, the
// tests) creates the module with an AppContext and calls its definition by name.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** what the host hands a module: the app's context, the activity in front, and where events go. */
class AppContext(
    val reactContext: Context?,
    val currentActivity: Activity?,
    val onEvent: (name: String, body: Any?) -> Unit,
)

/** the answer to one JavaScript call; the host reads [value] once it is [resolved]. */
class Promise {
    @Volatile var resolved = false
        private set
    var value: Any? = null
        private set

    /**
     * Only resolve exists here; Expo's Promise also has reject for failing a call.
     */
    fun resolve(value: Any?) {
        // Unit reaches JavaScript as null
        this.value = value.takeUnless { it == Unit }
        resolved = true
    }
}
