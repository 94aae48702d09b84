/*
 * Serializable holder for one error string; a missing field decodes as empty.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VoiceErrorBody(val error: String = "")
