/*
 * Holds one transport leg between two places or named stops, with optional dates, times and notes,
 * for kotlinx.serialization.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When a key is absent from the decoded input, its field takes the default here, so a leg with no
 * mode becomes CAR.
 */
@Serializable
data class InterviewTransportLegDto(
    val mode: String = "CAR",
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
