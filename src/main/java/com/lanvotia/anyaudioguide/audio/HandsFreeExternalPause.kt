/*
 * Hands-free external media pause: none, or through audio focus.
 */
package com.lanvotia.anyaudioguide.audio

enum class HandsFreeExternalPause {
    None,
    AudioFocus,
}
