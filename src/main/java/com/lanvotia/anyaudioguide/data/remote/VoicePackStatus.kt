package com.lanvotia.anyaudioguide.data.remote

/**
 * Installed state of one offline voice pack. [downloading]/[downloadCompleted]/[downloadTotal] are transient
 * download progress; [downloadFraction] turns them into a 0..1 value for a progress bar.
 */
data class VoicePackStatus(
    val voiceId: String,
    val languageCode: String,
    val presentCount: Int,
    val expectedCount: Int,
    val presentBytes: Long,
    val downloading: Boolean = false,
    val downloadCompleted: Int = 0,
    val downloadTotal: Int = 0,
) {
    /**
     * A zero expectedCount is never complete, so 0 of 0 is not installed, while 5 present of 5
     * expected is. Using >= keeps extra present items from undoing completion.
     */
    val isComplete: Boolean get() = expectedCount > 0 && presentCount >= expectedCount

    /** 0..1 download progress while [downloading]; null when idle. */
    val downloadFraction: Float?
        get() = if (!downloading || downloadTotal <= 0) null else (downloadCompleted.toFloat() / downloadTotal.toFloat()).coerceIn(0f, 1f)
}
