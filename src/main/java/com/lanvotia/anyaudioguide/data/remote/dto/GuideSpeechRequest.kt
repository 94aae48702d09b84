/*
 * Serializable speech request body: the text to speak, optional voice settings, and a preview flag
 * that defaults to false.
 */
package com.lanvotia.anyaudioguide.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GuideSpeechRequest(
    val text: String,
    val voice: String?,
    val language: String? = null,
    val first_paragraph: Boolean? = null,
    val speed: Double? = null,
    val preview: Boolean = false,
)
