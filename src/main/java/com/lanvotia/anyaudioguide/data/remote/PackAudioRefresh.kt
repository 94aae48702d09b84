package com.lanvotia.anyaudioguide.data.remote

/**
 * How the canned-pack audio gets refreshed.
 */
internal enum class PackAudioRefresh {
    /**
     * Entries hold no data, so callers can tell them apart only by which entry they are.
     */
    TextHash,

    RecordOnly,

    ReplaceCombo,
}
