/*
 * Recognises action strings that start or resume external music, ignoring case and surrounding
 * whitespace, including any play_uri: action.
 */
package com.lanvotia.anyaudioguide.guide

object ClientMediaActions {
    fun isExternalMusicPlayAction(raw: String): Boolean {
        val action = raw.trim().lowercase()
        return action in setOf("resume_external_media", "resume_music", "resume_spotify", "play_music") ||
            action.startsWith("play_uri:")
    }
}
