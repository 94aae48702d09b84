package com.lanvotia.anyaudioguide.ui.guide

import com.lanvotia.anyaudioguide.data.remote.GuideServiceUnavailable

/**
 * The "try again" re-send only makes sense when the conversation ends in a
 * service-trouble assistant line — in which case the last user turn preceding it
 * is what should be re-sent in place.
 */
object ChatResendActions {

    /** A trailing assistant service-trouble line is present. */
    fun isTrailingServiceTrouble(
        lastRole: String?,
        lastText: String?,
        serviceTroubleTexts: Set<String>,
    ): Boolean {
        // A missing role or text is never treated as a trouble line.
        if (lastRole == null || lastText == null) return false
        if (!lastRole.equals("assistant", ignoreCase = true)) return false
        return GuideServiceUnavailable.isServiceTrouble(lastText, serviceTroubleTexts)
    }

    /**
     * Index (in [turns]) of the user turn that should be re-sent, or null when no
     * such turn should be offered. Only applies when the last turn is an
     * assistant service-trouble line.
     */
    fun resendUserIndex(
        turns: List<Turn>,
        serviceTroubleTexts: Set<String>,
    ): Int? {
        val last = turns.lastOrNull() ?: return null
        if (!isTrailingServiceTrouble(last.role, last.text, serviceTroubleTexts)) return null
        // Walk back to the most recent self-sent USER turn before the trouble line.
        for (i in turns.indices.reversed()) {
            if (i == turns.lastIndex) continue // the trouble line itself
            // Only the user's own turns qualify. Assistant turns in between don't stop the walk,
            // so an older user turn can be returned.
            if (turns[i].role.equals("user", ignoreCase = true) && turns[i].isFromSelf) {
                return i
            }
        }
        return null
    }

    /**
     * A null resendAt offers no row; otherwise only the row at that index qualifies.
     */
    fun shouldOffer(index: Int, resendAt: Int?): Boolean = resendAt != null && index == resendAt

    data class Turn(
        val role: String,
        val text: String,
        val isFromSelf: Boolean = true,
    )
}
