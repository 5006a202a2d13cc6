/*
 * Builds WorkerParameters by hand so a worker can run outside WorkManager, with every returned
 * future already complete and every task run on the calling thread.
 */
package com.s3.drive.file.explorer.storage.cloud.manager

import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor

/** The parameters that WorkManager hands a worker; promoting it to the foreground posts the notification under its id. */
fun workerParameters(context: Context): WorkerParameters {
    // Each call gives a new, already set future, so foreground and progress updates complete at
    // once.
    val done = { SettableFuture.create<Void>().apply { set(null) } }
    val promote = ForegroundUpdater { _, _, info ->
        context.getSystemService(NotificationManager::class.java)!!.notify(info.notificationId, info.notification)
        done()
    }
    // Runs each task inline, so it finishes before the submitting call returns.
    val direct = Executor { it.run() }
    return WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), 0, direct,
        WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> done() }, promote
    )
}
