/*
 * Holds one serializable clip entry, identified by voice, kind and index, with a text hash and a
 * path.
 */
package com.lanvotia.anyaudioguide.data.remote

import kotlinx.serialization.Serializable

/**
 * Only bytes, lang and text may be absent when decoding; they fall back to 0, null and empty.
 */
@Serializable
data class CannedManifestClip(
    val voice: String,
    val kind: String,
    val index: Int,
    val text_sha256: String,
    val path: String,
    val bytes: Long = 0L,
    val lang: String? = null,
    val text: String = "",
)
