/*
 * Formats debug details for chat messages, shown only to staff on user-role messages.
 */
package com.lanvotia.anyaudioguide.ui.guide

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ChatMessageDebugInfo {

    /**
     * Local time with milliseconds, so close messages stay distinguishable.
     */
    private val timestampFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    fun canShow(staff: Boolean, role: String): Boolean {
        return staff && role.equals("user", ignoreCase = true)
    }

    fun formatTimestamp(epochMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(epochMs).atZone(zoneId).format(timestampFormat)

    fun attachmentSummary(message: ChatMessageItem): String {
        val parts = mutableListOf<String>()
        if (!message.audioPath.isNullOrBlank()) parts += "audio"
        // A server media id counts as an image even without a local path; no attachments gives an
        // empty string.
        if (!message.imagePath.isNullOrBlank() || message.serverMediaId != null) parts += "image"
        return parts.joinToString(", ")
    }
}
