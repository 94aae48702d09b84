/*
 * Holds one transport leg from two places or stops, with optional dates, times and notes, ordered
 * by sort_order.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys; mode has no default, so decoding fails without it, while other
 * missing keys become null or zero.
 */
@Serializable
data class TransportLegDto(
    val id: Long? = null,
    val sort_order: Int = 0,
    val mode: String,
    val from_place_id: Long? = null,
    val to_place_id: Long? = null,
    val from_stop_name: String? = null,
    val to_stop_name: String? = null,
    val from_date: String? = null,
    val to_date: String? = null,
    val from_time: String? = null,
    val to_time: String? = null,
    val notes: String? = null,
)
