package com.lanvotia.anyaudioguide.data.remote

/**
 * Result of a clip download: [saved] = the clip was saved; [retryLater] = the download should be retried later.
 */
internal data class ClipDownload(
    val saved: Boolean,
    val retryLater: Boolean,
)
