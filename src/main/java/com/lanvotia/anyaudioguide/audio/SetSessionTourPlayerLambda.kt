/*
 * Stores a session tour title and artwork on the player, pushes the artwork onto already loaded
 * items, then logs both.
 */
package com.lanvotia.anyaudioguide.audio

class SetSessionTourPlayerLambda(
    private val audioPlayer: InlineAudioPlayer,
    private val tourTitle: String?,
    private val artworkBytes: ByteArray?,
) {
    operator fun invoke() {
        // Blank titles become null, so the log line shows a dash.
        audioPlayer.sessionTourTitle = tourTitle?.takeIf { it.isNotBlank() }
        audioPlayer.artworkBytes = artworkBytes
        audioPlayer.refreshArtworkOnLoadedItems()
        audioPlayer.log.audio(
            "session_tour_art",
            "title=${audioPlayer.sessionTourTitle ?: "-"} bytes=${artworkBytes?.size ?: 0}",
        )
    }
}
