/*
 * Serializable stop record; a missing plannedArrival decodes as null.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RomeSampleStopDto(
    val name: String,
    val sortOrder: Int,
    val status: String,
    val plannedArrival: String? = null,
)
