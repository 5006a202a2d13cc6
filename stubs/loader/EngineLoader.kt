// Stand-in for the Flutter engine's loader; with no native library to load, it is ready at once.
package loader

import android.content.Context
import android.os.Handler

class EngineLoader {
    var initialized = false
        private set

    fun startInitialization(context: Context) {
        initialized = true
    }

    fun ensureInitializedAsync(context: Context, handler: Handler, callback: Runnable) {
        startInitialization(context)
        handler.post(callback)
    }

    fun findAppBundlePath() = "flutter_assets"
}
