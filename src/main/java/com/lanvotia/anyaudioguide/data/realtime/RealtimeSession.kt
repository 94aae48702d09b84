/*
 * Keeps the realtime client connected while the user is signed in, and applies server-pushed
 * client_config values. start registers one process-lifecycle observer that mirrors foreground
 * state into processStarted, then relaunches an event collector and a sign-in watcher; the watcher
 * starts maintainConnection on sign-in and disconnects on sign-out. maintainConnection cycles
 * through hold, connect and backoff, consulting WsReconnectPolicy with a fresh reconnectSnapshot
 * each time, while awaitWsReconnectWindow parks it during a hold.
 */
package com.lanvotia.anyaudioguide.data.realtime

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeFgsEligibility
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends while [shouldHold] is true before a WebSocket reconnect, returning once the user is
 * signed out or the hold ends. Rechecks about once per [pollMs].
 */
suspend fun awaitWsReconnectWindow(
    processStarted: StateFlow<Boolean>,
    signedIn: Flow<Boolean>,
    shouldHold: () -> Boolean,
    pollMs: Long = 1_000L,
) {
    // shouldHold is read again on every pass, so a hold that is already over returns at once
    // without touching the flows.
    while (shouldHold()) {
        // On timeout withTimeoutOrNull yields null and the loop rechecks shouldHold, so hold
        // inputs that are not flows are still polled about once per pollMs.
        val dropped = withTimeoutOrNull(pollMs) {
            // combine re-evaluates whenever either flow emits; the processStarted value is ignored
            // and only wakes the check, and first completes on sign-out or when the hold lifts.
            combine(processStarted, signedIn) { _, si -> !si || !shouldHold() }.first { it }
        } ?: continue
        // first only returns a true element, so reaching here always leaves the loop.
        if (dropped) break
    }
}

@Singleton
class RealtimeSession @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val auth: AuthRepository,
    private val client: TripRealtimeClient,
    private val clientConfig: ClientConfigRepository,
    private val handsFreeKeepAlive: HandsFreeKeepAlive,
    private val tourLocationShare: TourLocationShare,
    private val log: AppLogger,
) {
    /**
     * Each start cancels and replaces eventsJob and signInJob; maintainJob is only swapped by the
     * sign-in collector.
     */
    private var eventsJob: Job? = null
    private var maintainJob: Job? = null
    private var signInJob: Job? = null
    /**
     * True while the process lifecycle is at least STARTED; read by reconnectSnapshot and used as
     * a wake-up trigger in awaitWsReconnectWindow.
     */
    private val processStarted = MutableStateFlow(false)
    private var processObserverRegistered = false

    /**
     * Can be called more than once: the observer is added only on the first call, while both
     * collectors are restarted.
     */
    fun start(scope: CoroutineScope) {
        if (!processObserverRegistered) {
            processObserverRegistered = true
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            processStarted.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        processStarted.value = true
                        log.ui("ws_process", "start")
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        processStarted.value = false
                        log.ui("ws_process", "stop")
                    }
                },
            )
        }
        eventsJob?.cancel()
        eventsJob =
            scope.launch {
                // Only client_config events are handled; each of the four settings is applied only
                // when present, tagged with the source "push".
                client.events.collect { ev ->
                    when (ev.type) {
                        "client_config" -> {
                            ev.natural_delays?.let { clientConfig.applyNaturalDelays(it, "push") }
                            ev.simulate_server_down?.let {
                                clientConfig.applySimulateServerDown(it, "push")
                            }
                            ev.places_multi_bias_search?.let {
                                clientConfig.applyPlacesMultiBiasSearch(it, "push")
                            }
                            ev.voice_clip_retain?.let { clientConfig.applyVoiceClipRetain(it, "push") }
                        }
                        else -> Unit
                    }
                }
            }

        signInJob?.cancel()
        signInJob = scope.launch {
            // distinctUntilChanged limits work to sign-in transitions; a true value while a live
            // loop exists keeps that loop rather than restarting it.
            auth.isSignedIn
                .distinctUntilChanged()
                .collect { signedIn ->
                    if (signedIn && maintainJob?.isActive == true) return@collect
                    // Reached on sign-out or when signed in with no live loop; cancelling first
                    // keeps two loops from connecting at once.
                    maintainJob?.cancel()
                    if (signedIn) {
                        // Launched in the outer scope, not as a child of signInJob, so a later
                        // start that cancels signInJob leaves a running loop alone and the new
                        // watcher keeps it.
                        maintainJob =
                            scope.launch {
                                maintainConnection()
                            }
                    } else {
                        client.disconnect()
                    }
                }
        }
    }

    private fun reconnectSnapshot(): ReconnectSnapshot {
        val topSleeping =
            HandsFreeFgsEligibility.isTopSleeping(
                HandsFreeFgsEligibility.currentImportance(appContext),
            )
        // Any one of active subscriptions, a running hands-free keep-alive or enabled location
        // sharing counts as a tour session.
        val tourActive =
            client.hasActiveSubscriptions() ||
                handsFreeKeepAlive.isActive() ||
                tourLocationShare.sharingEnabled.value
        return ReconnectSnapshot(
            processStarted = processStarted.value,
            topSleeping = topSleeping,
            tourSessionActive = tourActive,
        )
    }

    /**
     * Returns only on sign-out. Failed attempts wait 1s, 2s, 4s, 8s, 16s, 32s, then 60s each,
     * since doubling 32000 gives 64000, capped at 60000.
     */
    private suspend fun maintainConnection() {
        var backoffMs = 1000L
        while (true) {
            if (!auth.isSignedIn.first()) return

            val snap = reconnectSnapshot()
            if (WsReconnectPolicy.shouldHold(snap.processStarted, snap.topSleeping, snap.tourSessionActive)) {
                log.ui(
                    "ws_reconnect_hold",
                    WsReconnectPolicy.holdReason(snap.processStarted, snap.topSleeping, snap.tourSessionActive),
                )
                awaitWsReconnectWindow(
                    processStarted,
                    auth.isSignedIn,
                    {
                        val now = reconnectSnapshot()
                        WsReconnectPolicy.shouldHold(now.processStarted, now.topSleeping, now.tourSessionActive)
                    },
                )
                // Sign-out may have ended the wait, so it is checked before connecting; backoff
                // restarts at 1s after any hold.
                if (!auth.isSignedIn.first()) return
                backoffMs = 1000L
                val resume = reconnectSnapshot()
                log.ui(
                    "ws_reconnect_resume",
                    WsReconnectPolicy.holdReason(resume.processStarted, resume.topSleeping, resume.tourSessionActive),
                )
            }

            // A failed token refresh does not prevent the connect attempt.
            val connected =
                runCatching {
                    runCatching { auth.refreshAccessToken() }
                    // Any exception from connect or the wait counts as failure; success needs the
                    // connected flag within 10 polls of 200 ms, about 2 s.
                    client.connect()
                    var waited = 0
                    while (waited < 10 && !client.connected.value) {
                        delay(200L)
                        waited++
                    }
                    client.connected.value
                }.getOrDefault(false)
            if (connected) {
                backoffMs = 1000L
                log.ui("ws_session_up", "ok")
                // Stays here, polling every 3 s, until sign-out or the connection drops, so the
                // retry after a drop waits only 1s.
                while (auth.isSignedIn.first() && client.connected.value) {
                    delay(3_000L)
                }
                log.ui("ws_session_down", "will_reconnect=${auth.isSignedIn.first()}")
            } else {
                log.ui("ws_session_connect_fail", "backoff=${backoffMs}ms")
            }

            if (!auth.isSignedIn.first()) return

            val afterFail = reconnectSnapshot()
            // If a hold applies now, the backoff delay is skipped and the loop goes straight back
            // to the hold wait at the top.
            if (WsReconnectPolicy.shouldHold(afterFail.processStarted, afterFail.topSleeping, afterFail.tourSessionActive)) {
                continue
            }

            delay(backoffMs)
            backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
        }
    }
}
