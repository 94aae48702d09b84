/*
 * Holds a chosen service-trouble variant index, its combined text and its audio file.
 */
package com.lanvotia.anyaudioguide.audio

import java.io.File

data class CannedServiceTroublePlayback(
    val index: Int,
    val combinedText: String,
    val audioFile: File,
)
