package com.lanvotia.anyaudioguide.audio

/** Checks that a string looks like a Spotify URI. */
object SpotifyPlayUri {
    fun isValid(uri: String): Boolean {
        val value = uri.trim()
        // Needs at least one character after the 8-character "spotify:" prefix; surrounding
        // whitespace is ignored.
        return value.startsWith("spotify:", ignoreCase = true) && value.length > 8
    }
}
