/*
 * Serializable request body holding text and a millisecond duration that stays null unless given.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InterviewIntroRequest(
    val text:        String,
    val duration_ms: Long? = null,
)
