/*
 * Serializable sample tour whose fields have no defaults, so kotlinx.serialization requires each
 * one when decoding, including the nested stop list.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RomeSampleDto(
    val title: String,
    val interests: String,
    val pace: String,
    val rollingSummary: String,
    val stops: List<RomeSampleStopDto>,
)
