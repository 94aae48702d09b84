/*
 * Keeps one authenticated WebSocket to the API's realtime endpoint. It decodes incoming text
 * frames into RealtimeEvent values on a shared flow and sends JSON-encoded RealtimeOutbound frames
 * for subscriptions, playback, broadcast state and location sharing. Trip subscriptions are
 * reference-counted under a lock, so only the first subscribe and the last unsubscribe for a trip
 * reach the server. The whole tracked set is re-sent whenever a new socket opens. Frames sent
 * before connect, or after disconnect, are dropped because no socket exists.
 */
package com.lanvotia.anyaudioguide.data.realtime

import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * WebSocket client for `/v1/ws`.
 * Emits decoded [RealtimeEvent] frames.
 */
@Singleton
class TripRealtimeClient @Inject constructor(
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * A ping every 20 seconds keeps the connection alive and lets OkHttp detect a dead peer, which
     * then reaches onFailure.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    /**
     * Maps a trip id to its number of outstanding subscribe calls, keeping only positive counts;
     * guarded by subLock because listener callbacks run on OkHttp threads.
     */
    private val subscriptionCounts = mutableMapOf<Long, Int>()
    private val subLock = Any()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * With no replay, late collectors miss earlier events; with 64 extra slots and DROP_OLDEST,
     * tryEmit never fails and the oldest events are lost when collectors lag.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<RealtimeEvent> = _events.asSharedFlow()

    suspend fun connect() {
        // Closing the old socket first leaves one live socket; the old socket's later onClosed no
        // longer matches the socket field, so it cannot clear connected for the new one.
        disconnect()
        val token = auth.bearerAccessToken()
        val base = wsBaseUrl(auth.apiRoot())
        val url = "$base/v1/ws"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("X-Client-Source", "app")
            .build()
        socket = http.newWebSocket(
            req,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    _connected.value = true
                    log.ui("ws_open", "ok")
                    // Re-subscribe all tracked trips on the new socket
                    val ids = synchronized(subLock) { subscriptionCounts.keys.toList() }
                    ids.forEach { tripId ->
                        webSocket.send(json.encodeToString(RealtimeOutbound("subscribe", tripId)))
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Undecodable frames are dropped silently, and binary frames are not handled
                    // because only the text overload is overridden.
                    runCatching { json.decodeFromString<RealtimeEvent>(text) }
                        .onSuccess { _events.tryEmit(it) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers a server-initiated close with normal closure code 1000 to finish the
                    // close handshake.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    // The identity check ignores callbacks from a socket already replaced by
                    // connect or disconnect.
                    if (webSocket === socket) _connected.value = false
                    log.ui("ws_closed", "code=$code")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (webSocket === socket) _connected.value = false
                    log.ui("ws_fail", t.message ?: "error")
                }
            },
        )
    }

    fun subscribe(tripId: Long) {
        if (tripId <= 0) return
        // Example: two callers subscribe to trip 7, so the count goes 1 and a frame is sent, then
        // 2 and nothing is sent. The decision is made inside the lock, and the send happens
        // outside it.
        val shouldSend = synchronized(subLock) {
            val n = (subscriptionCounts[tripId] ?: 0) + 1
            subscriptionCounts[tripId] = n
            n == 1
        }
        if (shouldSend) {
            send(RealtimeOutbound("subscribe", tripId))
            log.ui("ws_subscribe", "tripId=$tripId")
        }
    }

    /** Re-send subscribe on the current socket. */
    fun refreshSubscribe(tripId: Long) {
        if (tripId <= 0) return
        synchronized(subLock) {
            // A count of 1 is registered only for an untracked trip, so an existing count stays
            // intact for later unsubscribes; the frame is sent either way.
            if ((subscriptionCounts[tripId] ?: 0) <= 0) {
                subscriptionCounts[tripId] = 1
            }
        }
        send(RealtimeOutbound("subscribe", tripId))
        log.ui("ws_subscribe_refresh", "tripId=$tripId")
    }

    fun hasActiveSubscriptions(): Boolean = synchronized(subLock) { subscriptionCounts.isNotEmpty() }

    fun unsubscribe(tripId: Long) {
        if (tripId <= 0) return
        val shouldSend = synchronized(subLock) {
            // Example: a count of 2 becomes 1 with no frame, and a count of 1 is removed and an
            // unsubscribe is sent. An id that was never tracked gives -1, which also sends an
            // unsubscribe.
            val n = (subscriptionCounts[tripId] ?: 0) - 1
            if (n <= 0) {
                subscriptionCounts.remove(tripId)
                true
            } else {
                subscriptionCounts[tripId] = n
                false
            }
        }
        if (shouldSend) {
            send(RealtimeOutbound("unsubscribe", tripId))
            log.ui("ws_unsubscribe", "tripId=$tripId")
        }
    }

    /**
     * Sends a playback frame, optionally flagged with [RealtimeOutbound.complete].
     */
    fun sendPlayback(
        tripId: Long,
        action: String,
        messageId: Long,
        positionMs: Long,
        playing: Boolean,
        clipIndex: Int? = null,
        mediaIds: List<Long>? = null,
        durationsMs: List<Long>? = null,
        playbackSpeed: Float? = null,
        complete: Boolean? = null,
    ) {
        // Like the other senders, this reaches only the current socket and is not replayed by
        // onOpen after a reconnect.
        send(
            RealtimeOutbound(
                type = "playback",
                trip_id = tripId,
                action = action,
                message_id = messageId,
                position_ms = positionMs,
                playing = playing,
                clip_index = clipIndex,
                media_ids = mediaIds,
                durations_ms = durationsMs,
                playback_speed = playbackSpeed?.toDouble(),
                complete = complete,
            ),
        )
    }

    fun sendBroadcastState(tripId: Long, enabled: Boolean) {
        send(
            RealtimeOutbound(
                type = "broadcast_state",
                trip_id = tripId,
                enabled = enabled,
            ),
        )
    }

    fun sendLocationShare(tripId: Long, sharing: Boolean, latitude: Double? = null, longitude: Double? = null) {
        send(
            RealtimeOutbound(
                type = "location_share",
                trip_id = tripId,
                sharing = sharing,
                latitude = latitude,
                longitude = longitude,
            ),
        )
    }

    /**
     * With no socket present, this only resets connected to false.
     */
    fun disconnect() {
        socket?.close(1000, "bye")
        socket = null
        _connected.value = false
    }

    private fun send(msg: RealtimeOutbound) {
        val text = json.encodeToString(msg)
        // A null socket drops the frame without error, while subscription counts are still updated
        // and replayed on the next onOpen.
        socket?.send(text)
    }

    companion object {
        /** Build ws/wss URL from HTTP API root (local http hosts use unencrypted ws). */
        fun wsBaseUrl(apiRoot: String): String {
            val root = apiRoot.trim().removeSuffix("/")
            val afterScheme = root.removePrefix("https://").removePrefix("http://")
            val host = afterScheme.substringBefore('/')
            // This is a prefix test, so any host beginning with these strings counts as local.
            val isLocal = host.startsWith("127.0.0.1") || host.startsWith("localhost")
            return when {
                isLocal && root.startsWith("http://") -> "ws://$afterScheme"
                else -> "wss://$afterScheme"
            }
        }
    }
}
