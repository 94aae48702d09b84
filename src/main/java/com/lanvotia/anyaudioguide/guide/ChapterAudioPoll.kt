/*
 * Returns true only for assistant-role messages whose audio is incomplete and whose guide type is
 * not preparing.
 */
package com.lanvotia.anyaudioguide.guide

object ChapterAudioPoll {
    fun shouldTrack(
        role: String,
        audioComplete: Boolean,
        guideType: String?,
    ): Boolean {
        if (!role.equals("assistant", ignoreCase = true)) return false
        // A null guideType compares unequal here, so it does not block tracking.
        if (guideType.equals("preparing", ignoreCase = true)) return false
        return !audioComplete
    }
}
