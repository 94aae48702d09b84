/*
 * Holds one canned phrase: its kind, variant index, text and audio file.
 */
package com.lanvotia.anyaudioguide.audio

import java.io.File

data class CannedIntroClip(
    val kind: CannedIntroKind,
    val index: Int,
    val text: String,
    val audioFile: File,
)
