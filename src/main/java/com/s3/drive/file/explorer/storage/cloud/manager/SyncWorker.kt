/*
 * Runs background sync as a WorkManager worker by starting a headless Flutter engine and
 * exchanging calls with Dart over the "kapsa/background" channel. startWork creates the
 * notification channels and may show a first sync notification. It then creates the engine and,
 * once the loader is ready, runs the Dart callback whose handle is stored in shared preferences;
 * the returned future stays pending until stopEngine sets it. From there Dart drives the work:
 * "initialized" triggers runSyncJobs, and later calls update progress or post and clear error
 * notifications. Notification id 1 is the regular notification, 3 the one posted with the
 * foregroundService flag, and 2 the errors, told apart by tag.
 */
package com.s3.drive.file.explorer.storage.cloud.manager

import messaging.CallHandler
import messaging.CallResult
import messaging.ChannelInvoker
import messaging.EngineChannel
import messaging.MethodInvocation

import androidx.core.app.NotificationCompat

import channels.NotificationChannels

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import io.flutter.FlutterInjector

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import embedding.BackgroundEngine
import embedding.DartCallbackInfo

import loader.EngineLoader

import androidx.concurrent.futures.ResolvableFuture

import com.google.common.util.concurrent.ListenableFuture

class SyncWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params), CallHandler {
    private val TAG: String = "SyncWorker"
    /**
     * Returned by startWork and completed only inside stopEngine. Because stopEngine can run more
     * than once, for example from the Dart reply and again from the 5000 ms fallback, only the
     * first set takes effect.
     */
    private val resolvableFuture: ResolvableFuture<Result> = ResolvableFuture.create()

    /**
     * Cleared after destroy, so startDart can see that the work was stopped before the loader
     * finished.
     */
    private var engine: BackgroundEngine? = null
    /**
     * One builder is cached per mode, so repeated progress updates reuse it and keep earlier title
     * and text when null values are passed.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var foregroundBuilder: NotificationCompat.Builder? = null
    /**
     * Assigned only in startDart, at the same moment this worker becomes the channel's call
     * handler; onStopped checks isInitialized because it can run before that.
     */
    private lateinit var backgroundChannel: ChannelInvoker

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Read once at construction. When true, non-flagged notifications promote the worker to the
     * foreground, and "ignoreWhen…" progress updates are allowed through.
     */
    private val batteryOptimizationIgnored: Boolean

    private val engineInitializer = EngineLoader()
    /**
     * Holds the latest setForegroundAsync future so awaitPendingFuture can wait briefly for it to
     * settle.
     */
    private var foregroundFuture: ListenableFuture<Void>? = null

    init {
        val powerManager =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        batteryOptimizationIgnored =
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    override fun onStopped() {
        Log.d(TAG, "onStopped")

        // Asks Dart to stop, then always tears down: a success or notImplemented reply finishes
        // with success, and an error reply finishes with failure.
        val stopTask = Runnable {
            if (::backgroundChannel.isInitialized) {
                backgroundChannel.invokeMethod(
                    "stop",
                    null,
                    object : CallResult {
                        override fun notImplemented() {
                            stopEngine(Result.success())
                        }

                        override fun error(obj: Any?, errorCode: String?, errorMessage: String?) {
                            stopEngine(Result.failure())
                        }

                        override fun success(result: Any?) {
                            stopEngine(Result.success())
                        }
                    })
            } else {
                stopEngine(Result.success())
            }
        }

        val handler = Handler(Looper.getMainLooper())
        // Posting at the front of the main queue lets the stop request run before other queued
        // main-thread work.
        handler.postAtFrontOfQueue(stopTask)
        awaitPendingFuture()
        // Fallback in case Dart never replies. If the worker has already stopped, the engine is
        // null and the future is already set, so this call only re-cancels the notifications.
        handler.postDelayed({
            stopEngine(Result.success())
        }, 5000)
    }

    override fun startWork(): ListenableFuture<Result> {
        Log.d(TAG, "startWork")
        val context = applicationContext

        // The loader is asked to start only once per process; later workers skip straight to the
        // async ensure step.
        if (!engineInitializer.initialized) {
            engineInitializer.startInitialization(context)
        }

        // Notification channels exist only from API 26, so older devices post without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            run {
                val channel = NotificationChannels.serviceChannel()
                notificationManager.createNotificationChannel(channel)
            }
            run {
                val channel = NotificationChannels.errorChannel()
                notificationManager.createNotificationChannel(channel)
            }
        }

        // Show the initial sync notification
        if (batteryOptimizationIgnored) {
            val title = context.getSharedPreferences(
                "kapsaBackgroundService", Context.MODE_PRIVATE
            ).getString("notificationTitleSync", "S3Drive")!!
            // With progress 0, max 0 and indeterminate true, the bar shows as an animated spinner.
            // Since battery optimization is ignored here, showNotification promotes the worker to
            // the foreground under id 1.
            val compat = getNotificationBuilder(
                title, null, foregroundService = false, 0, 0, animateIcon = true
            )
            showNotification(compat.build(), foregroundService = false)
        }


        // Created before startDart is scheduled, so the runnable finds it unless stopEngine has
        // cleared it.
        engine = BackgroundEngine(context)

        // Runs once the engine loader is ready: wires the channel and starts the Dart entry point,
        // unless the work was stopped and the engine destroyed first.
        val startDart = Runnable {
            val engine = engine ?: return@Runnable
            val methodChannel = EngineChannel(engine.dartExecutor, "kapsa/background")
            backgroundChannel = ChannelInvoker(methodChannel)
            // Registering this worker routes every call from Dart on this channel into
            // onMethodCall.
            methodChannel.setCallHandler(this)
            engine.dartExecutor.executeDartCallback(
                DartCallbackInfo(
                    context.assets,
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                    context.getSharedPreferences("kapsaBackgroundService", Context.MODE_PRIVATE)
                        .getLong("callbackHandle", 0L)
                )
            )
        }

        // startWork does not wait for the loader; startDart runs later, once the loader is ready.
        engineInitializer.ensureInitializedAsync(context, Handler(Looper.getMainLooper()), startDart)

        return resolvableFuture
    }

    override fun onMethodCall(call: MethodInvocation, res: CallResult) {
        val cmd = call.method
        if (cmd == null) {
            res.notImplemented()
            return
        }
        val args = call.arguments
        when (cmd) {
            "initialized" -> {
                // Dart reports it is ready, so the worker asks it to run the sync jobs. A success
                // reply only logs, and the worker keeps running until a stop path calls
                // stopEngine; an error reply ends the work as a failure.
                backgroundChannel.invokeMethod(
                    "runSyncJobs",
                    null,
                    object : CallResult {
                        override fun notImplemented() {
                            throw UnsupportedOperationException()
                        }

                        override fun error(
                            obj: Any?,
                            errorCode: String?,
                            errorMessage: String?
                        ) {
                            Log.e(
                                TAG,
                                "error dispatching sync job: $errorCode $errorMessage $obj"
                            )
                            stopEngine(Result.failure())
                        }

                        override fun success(result: Any?) {
                            Log.d(TAG, "dispatched sync job")
                        }
                    })
            }

            "updateNotification" -> {
                // Dart must send seven positional items in this order: title, subtitle, processed,
                // max, indeterminate, foregroundService flag, and the battery-optimization skip
                // flag.
                val javaArgs = args as ArrayList<Any>
                val title = javaArgs[0] as String?
                val subtitle = javaArgs[1] as String?
                val processed = javaArgs[2] as Int
                val max = javaArgs[3] as Int
                val indeterminate = javaArgs[4] as Boolean
                val foregroundService = javaArgs[5] as Boolean
                val ignoreWhenNotIgnoringOptimizations = javaArgs[6] as Boolean
                // For example, if the skip flag is true and the app is still battery-optimized,
                // the update is dropped and no notification changes.
                if (ignoreWhenNotIgnoringOptimizations && !batteryOptimizationIgnored) {
                    return
                }
                // The indeterminate value is passed as animateIcon, which becomes the
                // indeterminate argument of setProgress.
                val compat = getNotificationBuilder(
                    title, subtitle, foregroundService, processed, max, indeterminate
                )
                showNotification(compat.build(), foregroundService)
            }

            "showError" -> {
                // Expects title, content and tag. Each error is posted under id 2 with its tag, so
                // a new error with the same tag replaces the old one, and different tags stack up.
                val javaArgs = args as ArrayList<Any>
                val title = javaArgs[0] as String
                val content = javaArgs[1] as String?
                val tag = javaArgs[2] as String?
                val compat = NotificationCompat.Builder(
                    applicationContext, "kapsa/backgroundServiceError"
                )
                compat.setContentTitle(title)
                compat.setTicker(title)
                compat.setContentText(content)
                compat.setSmallIcon(R.drawable.ic_stat_sync_icon)
                notificationManager.notify(tag, 2, compat.build())
            }

            "clearErrorNotifications" -> {
                // Each error is posted under its own tag, so every id 2 is cancelled by its tag.
                notificationManager.activeNotifications.filter { it.id == 2 }
                    .forEach { notificationManager.cancel(it.tag, 2) }
            }

            else -> {
                res.notImplemented()
            }
        }
    }

    /**
     * Returns the cached builder for the given mode, creating it on first use as a
     * silent-after-first-alert, ongoing notification. A null title or content leaves the previous
     * value in place, so sending "A" and then null keeps "A" as the title.
     */
    fun getNotificationBuilder(
        title: String?,
        content: String?,
        foregroundService: Boolean,
        progress: Int,
        max: Int,
        animateIcon: Boolean
    ): NotificationCompat.Builder {
        val builder = (if (foregroundService) {
            foregroundBuilder
        } else {
            notificationBuilder
        }) ?: run {
            val builder2 = NotificationCompat.Builder(
                applicationContext, "kapsa/backgroundService"
            )
            builder2.setSmallIcon(R.drawable.ic_stat_sync_icon)
            builder2.setOnlyAlertOnce(true)
            builder2.setOngoing(true)
            if (foregroundService) {
                foregroundBuilder = builder2
            } else {
                notificationBuilder = builder2
            }
            builder2
        }
        if (title != null) {
            builder.setTicker(title)
            builder.setContentTitle(title)
        }
        if (content != null) {
            builder.setContentText(content)
        }
        // The argument order is max, then progress. With max 0, progress 0 and indeterminate
        // false, Android shows no progress bar.
        builder.setProgress(max, progress, animateIcon)
        return builder
    }

    fun showNotification(notification: Notification, foregroundService: Boolean) {
        val id = if (foregroundService) {
            3
        } else {
            1
        }
        // A plain notify is used when the app is battery-optimized or the flag is set. Otherwise
        // the notification backs a foreground worker; from API 29 it is declared as the data-sync
        // type.
        if (!batteryOptimizationIgnored || foregroundService) {
            notificationManager.notify(id, notification)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) run {
                foregroundFuture = setForegroundAsync(
                    ForegroundInfo(
                        id,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                )
            }
            else run {
                foregroundFuture = setForegroundAsync(
                    ForegroundInfo(
                        id, notification, 0
                    )
                )
            }
        }
    }

    /**
     * Cancels only ids 1 and 3, so error notifications (id 2) outlive the worker. A null result
     * performs cleanup without completing the future.
     */
    fun stopEngine(result: Result?) {
        notificationManager.cancel(1)
        notificationManager.cancel(3)
        if (engine != null) {
            engine!!.destroy()
            engine = null
        }
        if (result != null) {
            Log.d(TAG, "stopEngine result=$result")
            resolvableFuture.set(result)
        }

        awaitPendingFuture()
    }

    /**
     * Blocks the calling thread for at most 500 ms. Any timeout or failure is ignored, so teardown
     * continues either way.
     */
    fun awaitPendingFuture() {
        val future = foregroundFuture
        if (future != null && !future.isDone) {
            try {
                future[500, TimeUnit.MILLISECONDS]
            } catch (ignored: Exception) {
            }
        }
    }
}
