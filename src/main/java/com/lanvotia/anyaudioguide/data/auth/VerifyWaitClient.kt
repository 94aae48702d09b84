/*
 * Keeps one WebSocket open that waits for the server to confirm a user's email, and turns its JSON
 * frames into flows the UI can observe. connect builds the URL from the API root, sends the
 * trimmed ticket as a bearer header and replaces any earlier socket; disconnect closes it.
 * Listener callbacks run on OkHttp's threads and either update connected, emit on emailVerified,
 * or pass mail-sending status to mailDelivery. A 409 handshake failure is reported as verified,
 * the same as an email_verified frame.
 */
package com.lanvotia.anyaudioguide.data.auth

import com.lanvotia.anyaudioguide.data.realtime.TripRealtimeClient
import com.lanvotia.anyaudioguide.logging.AppLogger
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket `/v1/ws/verify-wait` (тикет передаётся как Bearer): сервер пришлёт `{"type":"email_verified"}` после подтверждения,
 * либо `{"type":"verify_mail","event":...,"message":...}` о статусе отправки письма; HTTP 409 означает, что почту уже подтвердили ранее.
 */
@Singleton
class VerifyWaitClient @Inject constructor(
    private val auth: AuthRepository,
    private val json: Json,
    private val log: AppLogger,
) {
    /**
     * Pings every 20 seconds so an idle wait stays open and a dead link surfaces as onFailure.
     */
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * Set by disconnect so that failures caused by our own close are not logged as errors.
     */
    private val intentionalClose = AtomicBoolean(false)
    private var socket: WebSocket? = null

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * With replay 0, a signal sent while nobody collects is lost; the one-slot DROP_OLDEST buffer
     * means tryEmit never fails for a slow collector.
     */
    private val _emailVerified = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val emailVerified: SharedFlow<Unit> = _emailVerified.asSharedFlow()

    /** Сигналы об отправке письма подтверждения с сервера (`event` отсутствует → пустой статус). */
    private val _mailDelivery = MutableSharedFlow<VerifyMailDelivery>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val mailDelivery: SharedFlow<VerifyMailDelivery> = _mailDelivery.asSharedFlow()

    /**
     * Always tears down the previous socket first, so at most one is held; a blank ticket returns
     * after that, leaving the client disconnected.
     */
    fun connect(ticket: String) {
        disconnect()
        intentionalClose.set(false)
        val t = ticket.trim()
        if (t.isEmpty()) return
        val wsRoot = TripRealtimeClient.wsBaseUrl(auth.apiRoot())
        val url = "$wsRoot/v1/ws/verify-wait"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $t")
            .header("X-Client-Source", "app")
            .build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _connected.value = true
                log.ui("verify_wait_ws_open", "ok")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode are ignored, and a type matching neither branch below
                // falls through the when silently.
                val ev = runCatching { json.decodeFromString<VerifyWaitEvent>(text) }.getOrNull() ?: return
                when {
                    ev.type.equals("email_verified", ignoreCase = true) -> {
                        log.ui("verify_wait_ws_event", "email_verified")
                        _emailVerified.tryEmit(Unit)
                    }
                    ev.type.equals("verify_mail", ignoreCase = true) -> {
                        // A missing event becomes an empty status, while a missing message stays
                        // null in detail.
                        val st = ev.event ?: ""
                        log.ui("verify_wait_ws_event", "verify_mail status=$st")
                        _mailDelivery.tryEmit(VerifyMailDelivery(status = st, detail = ev.message))
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replies with normal closure code 1000 to finish the close handshake the server
                // started.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // The identity check stops a late callback from a replaced socket clearing
                // connected for the current one.
                if (webSocket === socket) _connected.value = false
                log.ui("verify_wait_ws_closed", "code=$code")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket === socket) _connected.value = false
                // The server rejects the upgrade with 409 when the email was already confirmed, so
                // this emits the same signal as an email_verified frame.
                if (response?.code == 409) {
                    log.ui("verify_wait_ws_already_verified", "409")
                    _emailVerified.tryEmit(Unit)
                    return
                }
                if (!intentionalClose.get()) {
                    log.ui("verify_wait_ws_fail", t.message ?: "error")
                }
            }
        })
    }

    fun disconnect() {
        intentionalClose.set(true)
        socket?.close(1000, "bye")
        socket = null
        _connected.value = false
    }

    /**
     * Defaults let frames with missing fields decode; an absent type stays empty and so matches no
     * branch.
     */
    @Serializable
    private data class VerifyWaitEvent(
        val type: String = "",
        val event: String? = null,
        val message: String? = null,
    )
}
