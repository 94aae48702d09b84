/*
 * Trip list pull outcome; counts default to zero and the active trip id to null.
 */
package com.lanvotia.anyaudioguide.data.remote

data class TripListPull(
    val ok: Boolean,
    val imported: Int = 0,
    val total: Int = 0,
    val activeTripId: Long? = null,
)
