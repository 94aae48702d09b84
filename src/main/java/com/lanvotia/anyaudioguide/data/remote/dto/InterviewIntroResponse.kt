/*
 * Serializable response whose fields default to false and null, so kotlinx.serialization accepts
 * payloads that omit them.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InterviewIntroResponse(
    val created: Boolean              = false,
    val message: ServerMessageDto?    = null,
)
