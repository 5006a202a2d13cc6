/*
 * Constructing it registers an entry point under the handle; once the executor runs that handle,
 * this object becomes the Dart-side handler of kapsa/background and runs onStart, and only from
 * then can send be used.
 */
package com.s3.drive.file.explorer.storage.cloud.manager

import embedding.DartExecutor
import messaging.CallHandler
import messaging.CallResult
import messaging.MethodInvocation

/** The Dart entry point under [handle]: answers by method (none: not implemented) and calls the platform side. */
class DartSide(handle: Long, onStart: DartSide.() -> Unit = {}) : CallHandler {
    val answers = HashMap<String, (CallResult) -> Unit>()
    lateinit var executor: DartExecutor

    init {
        // A later DartSide built with the same handle replaces this entry in the shared map.
        DartExecutor.entryPoints[handle] = {
            executor = it
            it.dartHandlers["kapsa/background"] = this
            onStart()
        }
    }

    override fun onMethodCall(call: MethodInvocation, res: CallResult) =
        answers[call.method]?.invoke(res) ?: res.notImplemented()

    /** Gives how the platform side answered. */
    fun send(method: String, vararg args: Any?): String {
        // Stays none if the handler returns without answering synchronously.
        var answer = "none"
        // getValue throws if the platform side has set no handler for kapsa/background.
        executor.platformHandlers.getValue("kapsa/background").onMethodCall(
            MethodInvocation(method, arrayListOf(*args)),
            object : CallResult {
                override fun success(result: Any?) { answer = "success" }
                override fun error(obj: Any?, errorCode: String?, errorMessage: String?) { answer = "error" }
                override fun notImplemented() { answer = "notImplemented" }
            })
        return answer
    }
}
