/*
 * Progress snapshot for opening a trip; every field defaults to false or null.
 */
package com.lanvotia.anyaudioguide.viewmodel

data class TripOpenProgress(
    val active: Boolean = false,
    val tripId: Long? = null,
    val fraction: Float? = null,
    val detail: String? = null,
)
