/*
 * Token counts from a chat reply; each count defaults to zero, and details to null, when absent.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatUsage(
    val completion_tokens: Int = 0,
    val prompt_tokens: Int = 0,
    val total_tokens: Int = 0,
    val completion_tokens_details: CompletionTokenDetails? = null
)
