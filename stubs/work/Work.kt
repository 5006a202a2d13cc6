// Stand-in for WorkManager's worker base, foreground info and result types.
package work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkerParameters
import futures.CompletableResult
import listenable.ResultFuture

abstract class BaseWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract fun onStartWork(): ResultFuture

    open fun onStopped() {}

    /** The promotion to a foreground service shows as the spec's notification posted under its id. */
    fun setForegroundAsync(spec: ForegroundSpec): CompletableResult {
        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(spec.id, spec.notification)
        return CompletableResult().apply { complete(null) }
    }
}

class ForegroundSpec(val id: Int, val notification: Notification, val serviceType: Int)

data class WorkResult(val kind: String) {
    companion object {
        fun success() = WorkResult("success")
        fun failure() = WorkResult("failure")
    }
}
