/*
 * Runs a foreground service that shows a status notification while pipeline work is in flight and
 * stops itself on request, on a timer or on system timeout. Every start command, stop requests
 * included, is first promoted to the foreground, since a service launched with
 * startForegroundService must call startForeground. If promotion is refused, the service stops at
 * once. Each ordinary start re-arms one main-thread timer that stops the service after MAX_RUN_MS,
 * and lastStartId records the newest start for that timer.
 */
package com.lanvotia.anyaudioguide.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Short-lived foreground service shown only while async guide/interview prep is
 * running. Stopping is requested by [GuidePipelineKeepAlive]. `onStartCommand`
 * returns [START_NOT_STICKY].
 *
 * On API 29+ the service is promoted with [ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC].
 * A [MAX_RUN_MS] failsafe timer and [onTimeout] bound how long it can keep running.
 *
 * If promotion to the foreground is denied, the failure is logged and the service
 * stops immediately.
 */
@AndroidEntryPoint
class GuidePipelineService : Hilt_GuidePipelineService() {
    @Inject
    lateinit var guideNotifier: GuideNotifier

    @Inject
    lateinit var log: AppLogger

    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Read by the timer, so its stopSelf uses the newest start id; stopSelf with an older id would
     * not stop the service.
     */
    private var lastStartId: Int = 0

    private val timeoutRunnable = Runnable {
        stopPipeline(lastStartId, "timer")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopPipeline(startId, "onTimeout type=$fgsType")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A missing or blank extra falls back to the generic preparing-guide text.
        val status = intent?.getStringExtra(EXTRA_STATUS)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.notify_status_preparing_guide)
        val notification = guideNotifier.buildPreparingNotification(status)
        // The type argument is 0 below API 29, where foreground service types do not exist.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        // Promotion can be refused by the system (e.g. when started from the background).
        val promoteError =
            runCatching {
                ServiceCompat.startForeground(
                    this,
                    1004,
                    notification,
                    fgsType,
                )
            }.exceptionOrNull()
        if (promoteError != null) {
            log.warn(
                AppLogger.Area.PIPELINE,
                "pipeline_fgs_denied",
                "${promoteError.javaClass.simpleName}: ${promoteError.message ?: ""}",
            )
        }
        val promotionSucceeded = promoteError == null
        if (!promotionSucceeded) {
            // The pending timer is cancelled so it does not fire later against a service that has
            // already stopped.
            timeoutHandler.removeCallbacks(timeoutRunnable)
            stopSelf(startId)
            return Service.START_NOT_STICKY
        }

        // This check comes after promotion, so a stop request still meets the startForeground
        // requirement before the service ends.
        if (intent?.action == ACTION_STOP) {
            stopPipeline(startId, "request")
            return Service.START_NOT_STICKY
        }

        // Remove-then-post restarts the full window on each status update. For example, a start at
        // minute 90 moves the cutoff from minute 120 to minute 210, since MAX_RUN_MS is 7,200,000
        // ms.
        timeoutHandler.removeCallbacks(timeoutRunnable)
        timeoutHandler.postDelayed(timeoutRunnable, MAX_RUN_MS)
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        super.onDestroy()
    }

    /**
     * The timer, timeout and stop-request paths share this method: it cancels the timer, removes
     * the notification and stops for the given start id.
     */
    private fun stopPipeline(startId: Int, reason: String) {
        timeoutHandler.removeCallbacks(timeoutRunnable)
        log.ui("pipeline_fgs_stop", "reason=$reason startId=$startId")
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    companion object {
        const val ACTION_STOP = "com.lanvotia.anyaudioguide.action.STOP_PIPELINE"
        const val EXTRA_STATUS = "status"

        /** Failsafe cap on how long the service may run. */
        const val MAX_RUN_MS: Long = 2L * 60L * 60L * 1000L

        fun start(context: Context, status: String) {
            val intent = Intent(context, GuidePipelineService::class.java).putExtra(EXTRA_STATUS, status)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * The stop also goes through startForegroundService, which is why onStartCommand promotes
         * before it reads the action.
         */
        fun requestStop(context: Context) {
            val intent = Intent(context, GuidePipelineService::class.java).setAction(ACTION_STOP)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
