/*
 * Request body, serialized by kotlinx.serialization, carrying a destination id, name and reason.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DestinationClickRequest(
    val id: String,
    val name: String,
    val reason: String,
)
