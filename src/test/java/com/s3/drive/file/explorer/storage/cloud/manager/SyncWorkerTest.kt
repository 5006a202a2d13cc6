/*
 * Checks how SyncWorker serves the kapsa/background channel against a scripted DartSide under
 * handle 7. Each test starts the worker, drives it with dart.send and reads back what
 * NotificationManager shows. The result future stays open while syncing and is completed by an
 * error answer to runSyncJobs or by the answer to stop, which the tests read after idling the main
 * looper.
 */
package com.s3.drive.file.explorer.storage.cloud.manager

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import androidx.work.ListenableWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Future

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * JUnit builds a new instance for each test, so every test re-registers handle 7 in the shared
     * entry-point map with an empty answers map.
     */
    private val dart = DartSide(7L)
    private lateinit var future: Future<ListenableWorker.Result>

    /**
     * exempt sets whether the app counts as ignoring battery optimizations; the test that checks
     * the foreground notification from start passes true.
     */
    private fun start(exempt: Boolean = false): SyncWorker {
        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, exempt)
        // Handle 7 must match DartSide(7L); commit writes at once, before startWork.
        context.getSharedPreferences("kapsaBackgroundService", 0).edit()
            .putLong("callbackHandle", 7L).putString("notificationTitleSync", "Syncing").commit()
        val worker = SyncWorker(context, workerParameters(context))
        future = worker.startWork()
        // Idling runs the work posted to the main looper, so the channel is wired when start
        // returns.
        idle()
        return worker
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A notification not shown under that tag and id fails the test with a NullPointerException
     * rather than an assertion.
     */
    private fun title(id: Int, tag: String? = null) =
        shadowOf(manager).getNotification(tag, id).extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * Duplicates are kept, so two errors under id 2 with different tags give [2, 2].
     */
    private fun postedIds() = manager.activeNotifications.map { it.id }.sorted()

    @Test
    fun startCreatesChannelsRunsDartAndPromotesWithStoredTitle() {
        val worker = start(exempt = true)
        assertEquals(setOf(SERVICE, ERRORS), manager.notificationChannels.map { it.id }.toSet())
        assertSame(worker, dart.executor.platformHandlers["kapsa/background"])
        // Foreground promotion posts id 1 titled with the stored notificationTitleSync.
        assertEquals("Syncing", title(1))
        assertFalse(future.isDone)
    }

    @Test
    fun initializedRunsSyncJobsAndAnErrorAnswerFails() {
        start()
        var ran = false
        dart.answers["runSyncJobs"] = { ran = true; it.success(null) }
        // The worker answers initialized by invoking runSyncJobs; its success leaves the work
        // running.
        dart.send("initialized")
        assertTrue(ran)
        assertFalse(future.isDone)

        // An error answer to runSyncJobs completes the result as failure.
        dart.answers["runSyncJobs"] = { it.error(null, "E", "failed") }
        dart.send("initialized")
        assertEquals(ListenableWorker.Result.failure(), future.get())
        // The platform handler is gone, as BackgroundEngine.destroy clears it.
        assertTrue(dart.executor.platformHandlers.isEmpty())
    }

    @Test
    fun updateNotificationPostsProgress() {
        start()
        dart.send("updateNotification", "Title", "file.txt", 2, 5, false, false, false)
        val progress = shadowOf(manager).getNotification(1)
        assertEquals(SERVICE, progress.channelId)
        assertEquals("Title", title(1))
        assertEquals(2, progress.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(5, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    }

    @Test
    fun updateNotificationIgnoredForegroundAndNullTitle() {
        start()
        // With the last flag true nothing is posted.
        dart.send("updateNotification", "Quiet", "a", 0, 1, false, false, true)
        assertEquals(listOf<Int>(), postedIds())

        // With the first two flags true the notification goes under id 3, and the null title in
        // the next call leaves the title Service.
        dart.send("updateNotification", "Service", "a", 0, 1, true, true, false)
        dart.send("updateNotification", null, "b", 1, 1, true, true, false)
        assertEquals(listOf(3), postedIds())
        assertEquals("Service", title(3))
    }

    @Test
    fun showErrorPostsTaggedErrorsOnTheErrorChannel() {
        start()
        dart.send("showError", "Failed a", "a.txt", "a")
        dart.send("showError", "Failed b", "b.txt", "b")
        // Different tags let both errors share id 2.
        assertEquals(listOf(2, 2), postedIds())
        assertEquals(ERRORS, shadowOf(manager).getNotification("a", 2).channelId)
        assertEquals("Failed b", title(2, "b"))
    }

    @Test
    fun clearErrorNotificationsRemovesEveryErrorAlone() {
        start()
        dart.send("showError", "Tagged", null, "a")
        dart.send("showError", "Untagged", null, null)
        dart.send("updateNotification", "Title", "file.txt", 0, 1, false, false, false)
        dart.send("clearErrorNotifications")
        // Only the progress notification id 1 survives the clear.
        assertEquals(listOf(1), postedIds())
    }

    @Test
    fun otherMethodIsNotImplemented() {
        start()
        assertEquals("notImplemented", dart.send("unknown"))
    }

    @Test
    fun stopEndsWorkAndLeavesErrors() {
        val worker = start(exempt = true)
        dart.send("showError", "Failed", null, "a")
        dart.send("updateNotification", "Service", "a", 0, 1, true, true, false)
        dart.answers["stop"] = { it.success(null) }
        worker.onStopped()
        idle()
        assertEquals(ListenableWorker.Result.success(), future.get())
        // Stop removes the worker's own notifications but leaves the error under id 2.
        assertEquals(listOf(2), postedIds())
        assertTrue(dart.executor.platformHandlers.isEmpty())
    }

    @Test
    fun stopAnsweredWithErrorFails() {
        val worker = start()
        dart.answers["stop"] = { it.error(null, "E", "failed") }
        worker.onStopped()
        idle()
        assertEquals(ListenableWorker.Result.failure(), future.get())
    }

    @Test
    fun stopBeforeChannelIsWiredSucceeds() {
        // Without start the looper is not idled before onStopped, so the channel is not yet wired;
        // stop still gives success.
        val worker = SyncWorker(context, workerParameters(context))
        future = worker.startWork()
        worker.onStopped()
        idle()
        assertEquals(ListenableWorker.Result.success(), future.get())
    }

    companion object {
        /**
         * These must equal the ids built in NotificationChannels.
         */
        const val SERVICE = "kapsa/backgroundService"
        const val ERRORS = "kapsa/backgroundServiceError"
    }
}
