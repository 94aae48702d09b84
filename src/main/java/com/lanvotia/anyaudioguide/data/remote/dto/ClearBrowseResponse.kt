/*
 * Reply with a success flag and a count; missing fields decode as false and zero.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClearBrowseResponse(
    val ok: Boolean = false,
    val cleared: Int = 0
)
