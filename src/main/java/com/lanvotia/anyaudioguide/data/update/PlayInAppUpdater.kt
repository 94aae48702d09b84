/*
 * Checks Google Play for an app update and applies a downloaded one only when no tour audio is
 * active. check runs under a mutex: it resumes a developer-triggered immediate update, applies an
 * already downloaded one, or, at most once per interval unless forced, asks PlayUpdateTypePicker
 * for a flow type and starts it. Downloads that finish later arrive through the install-state
 * listener. Both paths go through requestCompleteDownloaded, which applies at once or keeps a
 * single polling job until the tour is idle.
 */
package com.lanvotia.anyaudioguide.data.update

import android.app.Activity
import android.content.Context
import com.lanvotia.anyaudioguide.audio.ForegroundActivityHolder
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.audio.InterviewAudioQueue
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.requestAppUpdateInfo
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class PlayInAppUpdater @Inject constructor(
    @ApplicationContext context: Context,
    private val foregroundActivity: ForegroundActivityHolder,
    private val store: AppUpdateStore,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val guideAudioPlayer: GuideAudioPlayer,
    private val interviewAudioQueue: InterviewAudioQueue,
    private val log: AppLogger,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val manager = AppUpdateManagerFactory.create(context)
    private val mutex = Mutex()
    /**
     * Holds the one polling job waiting for the tour to go idle; it is cleared when an immediate
     * apply supersedes it.
     */
    private var idleWaitJob: Job? = null

    init {
        // Catches downloads that finish after check has returned, such as flexible updates.
        manager.registerListener { state: InstallState ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                scope.launch { requestCompleteDownloaded() }
            }
        }
    }

    suspend fun check(force: Boolean = false) {
        mutex.withLock {
            // With no foreground activity, nothing runs and the throttle timestamp is left
            // untouched.
            val activity = foregroundActivity.current() ?: return
            val info = try {
                manager.requestAppUpdateInfo()
            } catch (t: Throwable) {
                log.warn(AppLogger.Area.UI, "play_update_info_fail", t.message ?: "err")
                return
            }
            // A finished download is applied before the throttle, so even an unforced check within
            // the interval still installs it.
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                requestCompleteDownloaded()
                return
            }
            // An immediate update already in progress is resumed at once, also ignoring the
            // throttle.
            if (info.updateAvailability() ==
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                startFlow(info, activity, AppUpdateType.IMMEDIATE)
                return
            }
            val now = System.currentTimeMillis()
            // With the 15-minute interval, a last check 10 minutes ago skips the rest unless force
            // is true.
            if (!force && now - store.lastCheckAtMs() < PLAY_UPDATE_CHECK_INTERVAL_MS) {
                return
            }
            // The check is recorded before looking at availability, so "no update" results also
            // start a new interval.
            store.markChecked(now)
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                log.ui("play_update_check", "none")
                return
            }
            // A null pick ends here without a flow, but the check still counts against the
            // interval.
            val type = PlayUpdateTypePicker.pick(
                info.updatePriority(),
                info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
            ) ?: return
            startFlow(info, activity, type)
            log.ui("play_update_check", "type=$type priority=${info.updatePriority()}")
        }
    }

    private fun tourIdle(): Boolean {
        val hf = handsFreeKeepAlive.isActive()
        val audio = guideAudioPlayer.state.value.isPlaying
        val iv = interviewAudioQueue.state.value
        // Interview audio counts as busy while it plays or has anything queued.
        return PlayUpdateApplyGate.tourIdle(hf, audio, iv.isPlaying || iv.queuedCount > 0)
    }

    internal fun requestCompleteDownloaded() {
        if (tourIdle()) {
            idleWaitJob?.cancel()
            idleWaitJob = null
            scope.launch { completeNow() }
            return
        }
        log.ui("play_update_defer", "tour_busy")
        // A poller that is already running keeps waiting, so repeated DOWNLOADED events never
        // start a second one.
        if (idleWaitJob?.isActive == true) return
        // Poll until the tour is idle, then apply the downloaded update.
        idleWaitJob = scope.launch {
            // Rechecks every 2 seconds. Cancelling the job also ends the loop.
            while (isActive && !tourIdle()) {
                delay(IDLE_POLL_MS)
            }
            // Rechecked after the loop because cancellation can be the reason the loop ended.
            if (isActive && tourIdle()) {
                completeNow()
            }
        }
    }

    /**
     * Failures are only logged, so callers and the polling job never see an exception.
     */
    private suspend fun completeNow() {
        withContext(Dispatchers.Main.immediate) {
            try {
                manager.completeUpdate()
                log.ui("play_update_complete", "idle")
            } catch (t: Throwable) {
                log.warn(AppLogger.Area.UI, "play_update_complete_fail", t.message ?: "err")
            }
        }
    }

    private suspend fun startFlow(
        info: AppUpdateInfo,
        activity: Activity,
        type: Int,
    ) {
        withContext(Dispatchers.Main.immediate) {
            try {
                manager.startUpdateFlow(info, activity, AppUpdateOptions.newBuilder(type).build())
            } catch (t: Throwable) {
                log.warn(AppLogger.Area.UI, "play_update_start_fail", t.message ?: "err")
            }
        }
    }

    companion object {
        private const val IDLE_POLL_MS = 2_000L
        /**
         * 900,000 ms is 15 minutes between unforced update checks.
         */
        private const val PLAY_UPDATE_CHECK_INTERVAL_MS = 900_000L
    }
}
