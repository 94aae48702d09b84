package com.lanvotia.anyaudioguide.audio

import java.io.File

/** Content type for audio capture files, chosen by file extension. */
fun audioCaptureContentType(file: File): String =
    when (file.extension.lowercase()) {
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        else -> "audio/mp4"
    }
