/*
 * Serializable latitude and longitude pair; accuracy_meters may be missing from decoded input and
 * then stays null.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserLocationDto(
    val latitude: Double,
    val longitude: Double,
    val accuracy_meters: Float? = null,
)
