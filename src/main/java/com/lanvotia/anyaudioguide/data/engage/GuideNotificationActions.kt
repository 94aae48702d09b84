/*
 * Holds at most one pending request from the guide notification actions in a state flow. Each
 * offer replaces the previous request. Consume reads the request and clears it, so a collector
 * that starts later still sees any request that has not been consumed.
 */
package com.lanvotia.anyaudioguide.data.engage

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Stop / record / close-to-tours requests from guide notification actions. */
@Singleton
class GuideNotificationActions @Inject constructor() {
    data class Request(
        val tripId: Long? = null,
        val startRecord: Boolean = false,
        val closeToTours: Boolean = false,
    )

    private val _pending = MutableStateFlow<Request?>(null)
    val pending: StateFlow<Request?> = _pending.asStateFlow()

    fun offer(tripId: Long?, startRecord: Boolean) {
        /**
         * Trip ids of zero or below are stored as null.
         */
        _pending.value = Request(
            tripId = tripId?.takeIf { it > 0 },
            startRecord = startRecord,
        )
    }

    fun offerCloseToTours() {
        _pending.value = Request(closeToTours = true)
    }

    fun consume(): Request? {
        val v = _pending.value
        _pending.value = null
        return v
    }
}
