/*
 * Downloads an update APK in the background, verifies it against a SHA-256 value, and reports
 * progress and the outcome to a coordinator. doWork reads the URL, hash and version fields from
 * the input data, builds a manifest, and passes it to the downloader together with a progress
 * callback. Each callback forwards the byte counts to the coordinator and sometimes refreshes the
 * foreground notification built by createForegroundInfo. Errors are sorted into permanent failure
 * or retry, and both routes are reported to the coordinator first.
 */
package com.lanvotia.anyaudioguide.data.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.lanvotia.anyaudioguide.R
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Descarga y verifica el APK en segundo plano.
 */
class AppUpdateDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /** Dependencias obtenidas vía EntryPoint de Hilt. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun downloader(): AppUpdateDownloader

        fun coordinator(): AppUpdateCoordinator
    }

    override suspend fun doWork(): Result {
        // Resolved from the application's singleton component on every run, because the
        // constructor receives only a context and the worker parameters.
        val deps =
            EntryPointAccessors.fromApplication(applicationContext, Deps::class.java)
        val apkUrl = inputData.getString(KEY_APK_URL) ?: return Result.failure()
        val sha256 = inputData.getString(KEY_SHA256) ?: return Result.failure()
        // A missing key yields -1, so the check below rejects both an absent and a negative
        // version code.
        val versionCode = inputData.getInt(KEY_VERSION_CODE, -1)
        val versionName = inputData.getString(KEY_VERSION_NAME) ?: return Result.failure()
        if (versionCode < 0) return Result.failure()
        // Only the version, URL and hash come from the input; the other constructor arguments are
        // fixed literals.
        val manifest =
            AppUpdateManifest(
                0,
                0,
                versionCode,
                versionCode,
                versionName,
                apkUrl,
                sha256,
                1,
            )
        return try {
            // Limita las actualizaciones de la notificación de progreso.
            var lastEmittedPct = -1
            var lastEmittedIndeterminatePos = 0L
            // Shown as indeterminate before the download starts, since the total size is not yet
            // known.
            setForeground(createForegroundInfo(0, indeterminate = true))
            val apk = deps.downloader().downloadAndVerify(manifest) { read, total ->
                if (total != null && total > 0L) {
                    // For example, 3,000,000 bytes read of 10,000,000 gives 30; coerceIn keeps the
                    // value in 0..100 if the read count exceeds the total.
                    val pct = ((read * 100L) / total).toInt().coerceIn(0, 100)
                    // Refreshes only on a step of at least 2 points or on reaching 100. Because
                    // the start value is -1, a first reading of 0 is skipped and 1 is shown; after
                    // 30, a reading of 31 is skipped and 32 is shown.
                    if (pct != lastEmittedPct && (pct == 100 || pct - lastEmittedPct >= 2)) {
                        lastEmittedPct = pct
                        // El callback no es suspend: se bloquea para actualizar el foreground.
                        runCatching {
                            // runCatching swallows any error here, so a failed notification update
                            // never aborts the download.
                            kotlinx.coroutines.runBlocking { setForeground(createForegroundInfo(pct, indeterminate = false)) }
                        }
                    }
                } else if (read - lastEmittedIndeterminatePos >= 2 * 1024 * 1024) {
                    // With no known total, the notification is refreshed about every 2 MiB
                    // (2,097,152 bytes) read.
                    lastEmittedIndeterminatePos = read
                    runCatching {
                        kotlinx.coroutines.runBlocking { setForeground(createForegroundInfo(0, indeterminate = true)) }
                    }
                }
                // The coordinator receives every callback without the throttling applied to the
                // notification.
                deps.coordinator().onDownloadProgress(read, total)
            }
            deps.coordinator().onDownloadFinished(apk.absolutePath, versionName)
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so that a stopped job is not turned into a failure or a retry.
            throw e
        } catch (t: Throwable) {
            // Falls back to a string resource when the message is null or blank.
            val msg =
                t.message?.takeIf { it.isNotBlank() }
                    ?: applicationContext.getString(R.string.update_error_missing)
            // Order matters. A heap error wrapped in an IOException still fails, and an
            // IOException whose message mentions sha256 is still retried.
            when {
                isUnrecoverableHeapError(t) -> {
                    deps.coordinator().onDownloadFailed(msg)
                    Result.failure()
                }
                t is IOException -> {
                    deps.coordinator().onDownloadRetrying()
                    Result.retry()
                }
                // This is a case-insensitive substring test, so a message such as "SHA256
                // mismatch" ends the work instead of retrying it.
                msg.lowercase().let { it.contains("sha256") || it.contains("insufficient space") } -> {
                    deps.coordinator().onDownloadFailed(msg)
                    Result.failure()
                }
                else -> {
                    deps.coordinator().onDownloadRetrying()
                    Result.retry()
                }
            }
        }
    }

    /**
     * Registers the channel on every call; repeated calls with the same id do not create
     * duplicates.
     */
    fun createForegroundInfo(progressPercent: Int, indeterminate: Boolean = progressPercent <= 0): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        if (nm != null) {
            val ch =
                NotificationChannel(
                    CHANNEL_ID,
                    applicationContext.getString(R.string.update_notify_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = applicationContext.getString(R.string.update_notify_channel_desc)
                    setShowBadge(false)
                }
            nm.createNotificationChannel(ch)
        }
        val notification =
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setContentTitle(applicationContext.getString(R.string.update_notify_title))
                .setContentText(
                    if (indeterminate) applicationContext.getString(R.string.update_notify_title)
                    else applicationContext.getString(R.string.update_notify_progress, progressPercent)
                )
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progressPercent.coerceIn(0, 100), indeterminate)
                .build()
        // On Android Q and later, the foreground work is declared as the data-sync type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val KEY_APK_URL = "apk_url"
        const val KEY_SHA256 = "sha256"
        const val KEY_VERSION_CODE = "version_code"
        const val KEY_VERSION_NAME = "version_name"

        /** Unique work name for the APK download. */
        const val UNIQUE_WORK = "app_update_apk_download"

        /**
         * A fixed id, so each setForeground call replaces the same notification.
         */
        private const val NOTIFICATION_ID = 71001
        private const val CHANNEL_ID = "app_updates"

        /**
         * True for [OutOfMemoryError] or [VirtualMachineError] anywhere in the exception cause chain
         * (bounded depth).
         */
        internal fun isUnrecoverableHeapError(t: Throwable): Boolean {
            var cur: Throwable? = t
            var depth = 0
            // Checks the throwable itself and at most five causes, which also ends the loop if the
            // cause chain is cyclic; an IOException caused by an OutOfMemoryError matches at depth
            // 1.
            while (cur != null && depth < 6) {
                if (cur is OutOfMemoryError || cur is VirtualMachineError) return true
                cur = cur.cause
                depth++
            }
            return false
        }
    }
}
