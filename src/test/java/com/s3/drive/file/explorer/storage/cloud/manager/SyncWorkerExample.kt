/*
 * Runs one sync through SyncWorker from start to stop and prints the shown notifications at each
 * stage, asserting nothing. The stored handle makes the worker run the DartSide entry point, whose
 * initialized call leads the worker into runSyncJobs, and the scripted answer there reports three
 * files and one error before answering success.
 */
package com.s3.drive.file.explorer.storage.cloud.manager

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays WorkManager's and Dart's part for SyncWorker: `mvn -q test -Dtest=SyncWorkerExample`. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerExample {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    private fun printPosted(step: String) {
        println("-- $step")
        for (posted in manager.activeNotifications) {
            val extras = posted.notification.extras
            println(
                "id=${posted.id} tag=${posted.tag} channel=${posted.notification.channelId} " +
                    "title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${extras.getCharSequence(Notification.EXTRA_TEXT)} progress=" +
                    "${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}"
            )
        }
    }

    @Test
    fun run() {
        // Handle 1 must match DartSide(1L); commit writes at once, before startWork.
        context.getSharedPreferences("kapsaBackgroundService", 0).edit()
            .putLong("callbackHandle", 1L).putString("notificationTitleSync", "Sync").commit()
        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, true)
        val dart = DartSide(1L) { send("initialized") }
        dart.answers["runSyncJobs"] = {
            for (file in 1..3) {
                // With all three flags false each file replaces progress notification id 1 on the
                // service channel; file 2 prints progress=2/3.
                dart.send("updateNotification", "Syncing", "file$file.txt", file, 3, false, false, false)
                printPosted("file $file of 3")
            }
            dart.send("showError", "Upload failed", "file2.txt", "file2.txt")
            it.success(null)
        }
        // A success answer to stop is what lets the result complete as success.
        dart.answers["stop"] = { it.success(null) }

        val worker = SyncWorker(context, workerParameters(context))
        val result = worker.startWork()
        printPosted("started")
        // The channel is wired only once the main looper idles, so the sync jobs run inside this
        // call.
        shadowOf(Looper.getMainLooper()).idle()
        printPosted("after the sync jobs")
        worker.onStopped()
        shadowOf(Looper.getMainLooper()).idle()
        // The success answer to stop has already completed the future, so get returns without
        // blocking.
        println("result: ${result.get()}")
        printPosted("after stop")
    }
}
