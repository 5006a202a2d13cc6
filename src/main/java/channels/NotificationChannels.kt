/*
 * Each call returns a new, unregistered channel; it takes effect only once passed to
 * NotificationManager.createNotificationChannel.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager

/** The channels that SyncWorker posts to: progress on the service channel, errors on their own. */
object NotificationChannels {
    /**
     * Low importance shows progress without sound.
     */
    fun serviceChannel() =
        NotificationChannel("kapsa/backgroundService", "Sync", NotificationManager.IMPORTANCE_LOW)

    fun errorChannel() =
        NotificationChannel("kapsa/backgroundServiceError", "Sync errors", NotificationManager.IMPORTANCE_DEFAULT)
}
