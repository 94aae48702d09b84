/*
 * Describes one transport leg of a trip: its mode, its position in the trip, and optional
 * endpoints, dates, times and notes.
 */
package com.lanvotia.anyaudioguide.data.local.entity

/**
 * Only tripId and mode must be given, so a leg built without sortOrder gets position 0.
 */
data class TransportLegEntity(
    val id: Long = 0,
    val tripId: Long,
    val serverTransportLegId: Long? = null,
    val sortOrder: Int = 0,
    val mode: String,
    val fromServerPlaceId: Long? = null,
    val toServerPlaceId: Long? = null,
    val fromStopName: String? = null,
    val toStopName: String? = null,
    val fromDate: String? = null,
    val toDate: String? = null,
    val fromTime: String? = null,
    val toTime: String? = null,
    val notes: String? = null
)
