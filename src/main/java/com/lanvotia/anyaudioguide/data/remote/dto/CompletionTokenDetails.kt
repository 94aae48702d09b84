/*
 * Breakdown nested in ChatUsage; the reasoning token count decodes to zero when missing.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CompletionTokenDetails(
    val reasoning_tokens: Int = 0
)
