/*
 * Resume only when the requested playlist is already active and has clips loaded.
 */
package com.lanvotia.anyaudioguide.audio

object PlaylistPlayPolicy {
    fun shouldResumeExisting(
        activePath: String?,
        playlistPath: String,
        loadedClipCount: Int,
    ): Boolean =
        activePath == playlistPath && loadedClipCount > 0
}
