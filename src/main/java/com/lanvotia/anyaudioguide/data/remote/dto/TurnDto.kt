/*
 * Serializable record pairing a role string with its text, for remote data exchange.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnDto(val role: String, val text: String)
