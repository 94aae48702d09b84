/*
 * Decoded chat message: role defaults to assistant, and absent content or refusal stay null.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String = "assistant",
    val content: String? = null,
    val refusal: String? = null,
)
