/*
 * Serializable signup review status, "none" when absent, with an optional voice preference
 * defaulting to null.
 */
package com.lanvotia.anyaudioguide.data.auth

import com.lanvotia.anyaudioguide.data.remote.VoicePreferenceResponse
import kotlinx.serialization.Serializable

@Serializable
internal data class MeSignupDto(
    val signup_review: String = "none",
    val voice: VoicePreferenceResponse? = null,
)
