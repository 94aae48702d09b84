/*
 * Two session audio focus choices: duck other audio or pause it.
 */
package com.lanvotia.anyaudioguide.audio

enum class SessionAudioFocus {
    Duck,
    PauseOthers,
}
