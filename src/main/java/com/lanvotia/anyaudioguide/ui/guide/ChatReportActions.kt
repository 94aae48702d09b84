package com.lanvotia.anyaudioguide.ui.guide

/**
 * Pure guards + copy for the in-trip "Report this" affordance.
 */
object ChatReportActions {

    /**
     * Messages without a positive id can't be reported; any other message can be, except the
     * user's own typed ones.
     */
    fun canReport(role: String, isFromSelf: Boolean, messageId: Long): Boolean {
        if (messageId <= 0L) return false
        return role != "user" || !isFromSelf
    }

    /**
     * Any role other than "user", including unknown ones, counts as generated.
     */
    fun isGeneratedAssistant(role: String): Boolean = role != "user"

    /**
     * Verbatim-ish excerpt for a report — prefers [fullGuideText] when it is not blank;
     * falls back to [text]. Capped at [maxChars].
     */
    fun excerpt(
        text: String,
        fullGuideText: String?,
        hasPhoto: Boolean,
        photoLabel: String,
        emptyLabel: String,
        maxChars: Int = 1500,
    ): String {
        val base = buildString {
            val guide = fullGuideText?.trim().orEmpty()
            val cap = if (guide.isNotEmpty()) guide else text.trim()
            if (cap.isNotEmpty()) append(cap)
            if (hasPhoto) {
                if (isNotEmpty()) append("\n")
                append(photoLabel)
            }
            if (isEmpty()) append(emptyLabel)
        }
        // Truncation runs after the photo label is appended, so a long excerpt can lose it.
        return base.take(maxChars)
    }
}
