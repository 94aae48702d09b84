/*
 * Keeps one pending engage request, which a screen can peek at or take with consume. It also
 * checks notification deep links against a nonce that can be used once. createNotificationNonce
 * issues a random value and replaces any earlier one, so only the latest nonce is accepted, and
 * only once.
 */
package com.lanvotia.anyaudioguide.data.engage

import android.net.Uri

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds a one-shot engage request. */
@Singleton
class TourEngageDeepLink @Inject constructor() {
    private val _pending = MutableStateFlow<EngageRequest?>(null)
    val pending: StateFlow<EngageRequest?> = _pending.asStateFlow()

    /** Nonce issued for the next notification deep link; accepted once by [consumeNotificationNonce]. */
    private var acceptedNotificationNonce: String? = null

    fun offerFromUri(uri: Uri?) {
        if (uri == null) return
        // URIs are ignored here; engage requests only come through [offer].
    }

    /** Offer an engage request. */
    fun offer(request: EngageRequest) {
        // Replaces any request that has not yet been consumed.
        _pending.value = request
    }

    @Synchronized
    fun createNotificationNonce(): String {
        val nonce = UUID.randomUUID().toString()
        acceptedNotificationNonce = nonce
        return nonce
    }

    @Synchronized
    fun consumeNotificationNonce(nonce: String?): Boolean {
        // Blank or stale nonces fail. A match clears the stored value, so the same link is refused
        // a second time.
        if (nonce.isNullOrBlank() || nonce != acceptedNotificationNonce) {
            return false
        }
        acceptedNotificationNonce = null
        return true
    }

    fun peek(): EngageRequest? = _pending.value

    fun consume(): EngageRequest? {
        val v = _pending.value
        _pending.value = null
        return v
    }

    /**
     * Key strings that match the four fields of EngageRequest.
     */
    companion object {
        const val EXTRA_KIND = "engage_kind"
        const val EXTRA_STOP_ID = "engage_stop_id"
        const val EXTRA_STOP_NAME = "engage_stop_name"
        const val EXTRA_DISTANCE_LABEL = "engage_distance_label"
    }
}
