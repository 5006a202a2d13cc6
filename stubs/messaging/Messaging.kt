// Stand-in for the Flutter engine's method channel: calls go between the platform side and the
// Dart side through the handlers that the executor keeps by channel name.
package messaging

import embedding.DartExecutor

class MethodInvocation(val method: String?, val arguments: Any?)

interface CallHandler {
    fun onMethodCall(call: MethodInvocation, res: CallResult)
}

interface CallResult {
    fun success(result: Any?)
    fun error(obj: Any?, errorCode: String?, errorMessage: String?)
    fun notImplemented()
}

class EngineChannel(val executor: DartExecutor, val name: String) {
    fun setCallHandler(handler: CallHandler) {
        executor.platformHandlers[name] = handler
    }
}

class ChannelInvoker(private val channel: EngineChannel) {
    fun invokeMethod(method: String, args: Any?, result: CallResult) {
        val dart = channel.executor.dartHandlers[channel.name]
        // Answers before returning, unlike Flutter, whose channel replies arrive later on the main
        // thread.
        if (dart == null) result.notImplemented() else dart.onMethodCall(MethodInvocation(method, args), result)
    }
}
