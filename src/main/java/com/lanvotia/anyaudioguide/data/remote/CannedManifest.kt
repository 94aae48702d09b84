/*
 * Declares a serializable manifest record that groups generation settings, progress counts, status
 * flags and a list of clip entries.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key decodes to an empty string, zero, false or
 * an empty clip list instead of failing.
 */
@Serializable
data class CannedManifest(
    val model: String = "",
    val voice: String = "",
    val lang: String = "",
    val version: Int = 0,
    val expected: Int = 0,
    val ready: Int = 0,
    val complete: Boolean = false,
    val generating: Boolean = false,
    val clips: List<CannedManifestClip> = emptyList(),
)
