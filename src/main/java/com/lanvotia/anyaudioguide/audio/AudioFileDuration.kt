package com.lanvotia.anyaudioguide.audio

import android.media.MediaMetadataRetriever
import java.io.File

/** Duration of audio files in milliseconds, or null when missing, empty or unknown. */
object AudioFileDuration {
    fun durationMs(path: String): Long? {
        val file = File(path)
        // Missing or zero-byte files skip the retriever entirely.
        if (!file.exists() || file.length() == 0L) return null
        // Unreadable files and missing, non-numeric or non-positive durations all yield null.
        return runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(path)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
            }
        }.getOrNull()?.takeIf { it > 0L }
    }
}
