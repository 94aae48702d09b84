/*
 * Serializable JSON body holding a single required code string.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class JoinTripRequest(
    val code: String,
)
