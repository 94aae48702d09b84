/*
 * One serializable chat choice; a missing message or finish_reason falls back to defaults.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatChoice(
    val message: ChatMessage = ChatMessage(),
    val finish_reason: String? = null,
)
