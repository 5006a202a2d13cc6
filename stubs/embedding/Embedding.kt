// Stand-in for the Flutter engine, a host with no Dart VM here: a Dart entry point is a function
// of the executor, registered under its callback handle.
package embedding

import android.content.Context
import android.content.res.AssetManager
import messaging.CallHandler

class DartCallbackInfo(val assets: AssetManager, val bundlePath: String, val callbackHandle: Long)

class DartExecutor {
    val platformHandlers = HashMap<String, CallHandler>()
    val dartHandlers = HashMap<String, CallHandler>()

    fun executeDartCallback(info: DartCallbackInfo) {
        val entryPoint = entryPoints[info.callbackHandle]
            ?: throw IllegalArgumentException("no Dart entry point under handle ${info.callbackHandle}")
        // The entry point runs before this returns; Flutter starts the Dart callback on its own
        // thread.
        entryPoint(this)
    }

    companion object {
        val entryPoints = HashMap<Long, (DartExecutor) -> Unit>()
    }
}

class BackgroundEngine(context: Context) {
    val dartExecutor = DartExecutor()

    fun destroy() {
        dartExecutor.platformHandlers.clear()
        dartExecutor.dartHandlers.clear()
    }
}
