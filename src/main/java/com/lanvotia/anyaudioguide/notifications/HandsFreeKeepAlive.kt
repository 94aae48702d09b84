/*
 * Keeps a hands-free foreground listening service alive for as long as at least one named owner
 * needs it, and stops it safely around the window while the service is still being promoted to the
 * foreground. Each owner's request is stored as an OwnerSpec, and the decisions about starting,
 * joining and stopping come from HandsFreeKeepAliveMachine. acquire checks permissions, retry
 * backoff and eligibility, records the spec, then starts the service, joins a pending start,
 * refreshes the notification or drops the owner. The service reports back through
 * notePromoteSucceeded, notePromoteFailed and attach/detachRunningService. release either stops
 * now or posts a delayed fallback stop on the main looper, and every entry point holds the
 * instance monitor.
 */
package com.lanvotia.anyaudioguide.notifications

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Coordinates promote-then-stop vs promote-to-keep-alive via [HandsFreeKeepAliveMachine].
 */
@Singleton
class HandsFreeKeepAlive
    @Inject
    constructor(
        @param:ApplicationContext private val context: Context,
        private val guideNotifier: GuideNotifier,
        private val log: AppLogger,
    ) {
        // One owner's requested foreground types and notification content. tripId is stored as
        // null unless it is positive.
        private data class OwnerSpec(
            val microphone: Boolean,
            val location: Boolean,
            val guideControls: Boolean,
            val handsFree: Boolean,
            val recording: Boolean,
            val status: String,
            val tripId: Long?,
            val gpsFollowing: Boolean,
        )

        // Tracks the owner count and promotion state. ownerSpecs mirrors its owners so the service
        // types and the notification can be rebuilt.
        private val machine = HandsFreeKeepAliveMachine()
        // Insertion-ordered, which displaySpec relies on. Re-acquiring an existing owner replaces
        // its spec but keeps its original position.
        private val ownerSpecs = linkedMapOf<String, OwnerSpec>()
        // Set while the service is attached. When it is null, refreshes only post a notification
        // instead of reapplying the foreground state.
        private var runningService: HandsFreeListeningService? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        // Snapshots of the microphone and location unions, taken before ownerSpecs is cleared, so
        // a later stop request still knows which types were in use.
        private var fallbackMic = false
        private var fallbackLocation = false

        private val fallbackStopRunnable =
            Runnable {
                // Inside a Kotlin lambda, this is the outer instance, so the runnable takes the
                // same monitor as the @Synchronized methods.
                synchronized(this) {
                    // The machine returns true only when the stop is still due, that is, when
                    // promotion never arrived during the delay.
                    when (machine.onFallbackStopDue()) {
                        true -> {
                            log.warn(
                                AppLogger.Area.AUDIO,
                                "hands_free_keepalive_fallback_stop",
                                "promote_timeout owners=${machine.ownerCount}",
                            )
                            // A failing stop request is only logged, and nothing is retried.
                            runCatching { HandsFreeListeningService.requestStop(context, fallbackMic, fallbackLocation) }
                                .onFailure { log.warn(AppLogger.Area.AUDIO, "hands_free_keepalive_stop_failed", it.message.orEmpty()) }
                        }
                        false -> Unit
                    }
                }
            }

        @Synchronized
        fun isActive(): Boolean = machine.isActive

        @Synchronized
        fun attachRunningService(service: HandsFreeListeningService) {
            runningService = service
        }

        @Synchronized
        fun detachRunningService(service: HandsFreeListeningService) {
            if (runningService === service) runningService = null
        }

        @Synchronized
        fun acquire(
            owner: String,
            status: String = context.getString(R.string.notify_hands_free_listening),
            tripId: Long? = null,
            guideControls: Boolean = false,
            handsFree: Boolean = true,
            recording: Boolean = false,
            microphone: Boolean = true,
            location: Boolean = false,
            gpsFollowing: Boolean = false,
        ) {
            // Both permission checks run before anything is recorded, so a blocked owner leaves no
            // state in ownerSpecs or the machine.
            if (microphone && !HandsFreeListeningService.hasRecordAudioPermission(context)) {
                log.warn(AppLogger.Area.AUDIO, "hands_free_keepalive_blocked", "owner=$owner reason=no_record_audio")
                return
            }
            if (location && !hasLocationPermission()) {
                log.warn(AppLogger.Area.AUDIO, "hands_free_keepalive_blocked", "owner=$owner reason=no_location")
                return
            }
            val spec =
                OwnerSpec(
                    microphone = microphone,
                    location = location,
                    guideControls = guideControls,
                    handsFree = handsFree,
                    recording = recording,
                    status = status,
                    tripId = tripId?.takeIf { it > 0L },
                    gpsFollowing = gpsFollowing,
                )
            // A new owner wants the service, so any deferred stop that is still pending must not
            // fire.
            cancelFallbackStop()

            // Backoff and eligibility only gate a fresh start. Joining a pending or promoted
            // service skips them.
            if (!machine.fgsPromoted && !machine.pendingStartForeground) {
                val now = System.currentTimeMillis()
                // Example: if the last failure was at 10,000 ms, an acquire at 13,000 ms is
                // blocked (3,000 < 5,000), while one at 15,000 ms proceeds.
                if (now - lastFailedAttemptAtMs < RETRY_BACKOFF_MS) {
                    // The warning is throttled to at most one per backoff window, even when
                    // acquire is called repeatedly.
                    if (now - lastFailureLogAtMs >= RETRY_BACKOFF_MS) {
                        lastFailureLogAtMs = now
                        log.warn(AppLogger.Area.AUDIO, "hands_free_keepalive_blocked", "owner=$owner reason=retry_backoff")
                    }
                    return
                }
                // The start will request the union of all owners' types, so microphone eligibility
                // is judged on that union and not only on this caller.
                val unionMic = microphone || ownerSpecs.values.any { it.microphone }
                val allowed =
                    if (unionMic) {
                        HandsFreeFgsEligibility.canAttemptMicFgs(context)
                    } else {
                        HandsFreeFgsEligibility.canAttemptWhileInUseFgs(context)
                    }
                if (!allowed) {
                    log.warn(
                        AppLogger.Area.AUDIO,
                        "hands_free_keepalive_blocked",
                        "owner=$owner reason=not_eligible importance=${HandsFreeFgsEligibility.currentImportance(context)}",
                    )
                    return
                }
            }

            // Any other owner evicts the interview spec. Only ownerSpecs changes here; the machine
            // is not told.
            if (owner != OWNER_INTERVIEW) ownerSpecs.remove(OWNER_INTERVIEW)
            // The spec is stored before onAcquire so that startServiceLocked and
            // refreshForegroundNotification can see it.
            ownerSpecs[owner] = spec

            when (val result = machine.onAcquire(owner)) {
                is HandsFreeKeepAliveMachine.AcquireResult.ShouldStart -> {
                    runCatching {
                        // The start is marked as issued only if starting the service did not
                        // throw.
                        startServiceLocked()
                        machine.markStartIssued()
                        if (result.wasEmpty) {
                            log.ui(
                                "hands_free_keepalive_start",
                                "owner=$owner tripId=${spec.tripId} mic=${unionMicrophone()} loc=${unionLocation()}",
                            )
                        }
                    }.onFailure { e ->
                        ownerSpecs.remove(owner)
                        machine.markStartFailed(owner)
                        lastFailedAttemptAtMs = System.currentTimeMillis()
                        log.warn(AppLogger.Area.AUDIO, "hands_free_keepalive_failed", e.message.orEmpty())
                    }
                }
                HandsFreeKeepAliveMachine.AcquireResult.JoinPending ->
                    log.ui("hands_free_keepalive_join_pending", "owner=$owner")
                is HandsFreeKeepAliveMachine.AcquireResult.AlreadyPromoted ->
                    refreshForegroundNotification()
                // The machine is not tracking this owner, so its spec is discarded.
                HandsFreeKeepAliveMachine.AcquireResult.Ignored ->
                    ownerSpecs.remove(owner)
            }
        }

        @Synchronized
        fun notePromoteSucceeded() {
            // A successful promotion clears the backoff, so the next fresh start is not delayed.
            lastFailedAttemptAtMs = 0L
            cancelFallbackStop()
            when (machine.onPromoteSucceeded()) {
                HandsFreeKeepAliveMachine.PromoteResult.KeepRunning ->
                    refreshForegroundNotification()
                HandsFreeKeepAliveMachine.PromoteResult.StopNow -> {
                    // StopNow means every owner left while promotion was pending, so the
                    // now-foreground service is stopped at once.
                    runCatching { context.stopService(Intent(context, HandsFreeListeningService::class.java)) }
                    log.ui("hands_free_keepalive_stop_after_promote", "owners=${machine.ownerCount}")
                }
            }
        }

        private fun startServiceLocked() {
            // In acquire the spec was added just before this call, so displaySpec is non-null on
            // that path.
            val spec = displaySpec() ?: return
            HandsFreeListeningService.start(
                context = context,
                status = spec.status,
                tripId = spec.tripId,
                guideControls = spec.guideControls,
                handsFree = spec.handsFree,
                recording = spec.recording,
                microphone = unionMicrophone(),
                location = unionLocation(),
                gpsFollowing = spec.gpsFollowing || unionLocation(),
            )
        }

        private fun refreshForegroundNotification() {
            val spec = displaySpec() ?: return
            val notification: Notification =
                if (spec.guideControls) {
                    guideNotifier.buildGuideSessionNotification(
                        status = spec.status,
                        tripId = spec.tripId,
                        handsFree = spec.handsFree,
                        recording = spec.recording,
                        gpsFollowing = spec.gpsFollowing || unionLocation(),
                    )
                } else {
                    guideNotifier.buildHandsFreeNotification(spec.status, spec.tripId)
                }
            // The foreground types come from the union across all owners, not from the displayed
            // spec alone.
            val types = HandsFreeListeningService.typeMask(unionMicrophone(), unionLocation())
            // applied is true only when a service is attached and it accepted the new notification
            // and types.
            val applied = runningService?.applyForeground(notification, types) == true
            // Without an attached service, the notification is only posted through GuideNotifier
            // and the foreground types stay unchanged.
            if (!applied) {
                if (spec.guideControls) {
                    guideNotifier.showGuideSessionNotification(
                        status = spec.status,
                        tripId = spec.tripId,
                        handsFree = spec.handsFree,
                        recording = spec.recording,
                        gpsFollowing = spec.gpsFollowing || unionLocation(),
                    )
                } else {
                    guideNotifier.showHandsFreeNotification(spec.status, spec.tripId)
                }
            }
            log.ui(
                "hands_free_keepalive_refresh",
                "guideControls=${spec.guideControls} recording=${spec.recording} mic=${unionMicrophone()} loc=${unionLocation()} applied=$applied",
            )
        }

        @Synchronized
        fun notePromoteFailed() {
            cancelFallbackStop()
            lastFailedAttemptAtMs = System.currentTimeMillis()
            // Captured before onPromoteFailed so the log reflects whether any owners were present
            // when the denial arrived.
            val hadOwners = machine.ownerCount > 0
            machine.onPromoteFailed()
            // Every spec is dropped, and any acquire within the next 5,000 ms hits the backoff.
            ownerSpecs.clear()
            if (hadOwners) {
                log.warn(AppLogger.Area.AUDIO, "hands_free_keepalive_cleared", "reason=promote_denied")
            }
        }

        @Synchronized
        fun release(owner: String) {
            when (val result = machine.onRelease(owner)) {
                HandsFreeKeepAliveMachine.ReleaseResult.None -> {
                    // The service keeps running, so the notification is refreshed only if this
                    // owner was known and other owners remain.
                    if (ownerSpecs.remove(owner) != null && ownerSpecs.isNotEmpty()) {
                        refreshForegroundNotification()
                    }
                }
                HandsFreeKeepAliveMachine.ReleaseResult.StopIdle -> {
                    ownerSpecs.clear()
                    runCatching { context.stopService(Intent(context, HandsFreeListeningService::class.java)) }
                    log.ui("hands_free_keepalive_stop", "owner=$owner")
                }
                HandsFreeKeepAliveMachine.ReleaseResult.StopPromoted -> {
                    // The unions are snapshotted before the clear, matching the deferred path
                    // below.
                    fallbackMic = unionMicrophone()
                    fallbackLocation = unionLocation()
                    ownerSpecs.clear()
                    // Detached early so that later refreshes do not push notifications into a
                    // service that is stopping.
                    runningService = null
                    runCatching { context.stopService(Intent(context, HandsFreeListeningService::class.java)) }
                    log.ui("hands_free_keepalive_stop", "owner=$owner")
                }
                // The service cannot be stopped before promotion, so a stop fires after 2,500 ms
                // unless notePromoteSucceeded cancels it first and lets the machine decide.
                HandsFreeKeepAliveMachine.ReleaseResult.DeferUntilPromote -> {
                    fallbackMic = unionMicrophone()
                    fallbackLocation = unionLocation()
                    ownerSpecs.clear()
                    scheduleFallbackStop()
                    log.ui("hands_free_keepalive_defer_stop", "await_promote owner=$owner")
                }
            }
        }

        // A guide-controls owner wins. For example, with A (guideControls) added before B (plain),
        // A is shown; among equals, the last-inserted owner is shown.
        private fun displaySpec(): OwnerSpec? =
            ownerSpecs.values.lastOrNull { it.guideControls }
                ?: ownerSpecs.values.lastOrNull()

        private fun unionMicrophone(): Boolean =
            HandsFreeFgsTypeUnion.microphone(ownerSpecs.values.map { it.microphone })

        private fun unionLocation(): Boolean =
            HandsFreeFgsTypeUnion.location(ownerSpecs.values.map { it.location })

        private fun hasLocationPermission(): Boolean {
            // Either fine or coarse location permission is enough.
            val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            return fine || coarse
        }

        // The old callback is cancelled first, so at most one fallback stop is ever pending.
        private fun scheduleFallbackStop() {
            cancelFallbackStop()
            mainHandler.postDelayed(fallbackStopRunnable, PROMOTE_FALLBACK_STOP_MS)
        }

        private fun cancelFallbackStop() {
            mainHandler.removeCallbacks(fallbackStopRunnable)
        }

        companion object {
            /**
             * Owner key that any other owner's acquire evicts from ownerSpecs.
             */
            const val OWNER_INTERVIEW = "create_tour"
            private const val RETRY_BACKOFF_MS = 5_000L
            /**
             * How long a deferred release waits for promotion before it forces a stop.
             */
            private const val PROMOTE_FALLBACK_STOP_MS = 2_500L
        }

        // Both start at zero, so the first acquire is never held back by the backoff.
        private var lastFailedAttemptAtMs = 0L
        private var lastFailureLogAtMs = 0L
    }
