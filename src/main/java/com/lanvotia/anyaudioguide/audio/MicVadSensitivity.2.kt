package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.audio.MicVadSensitivity

/**
 * Ambient comes first and floor second, passed through to fromMargins unchanged.
 */
internal fun micVadSensitivity(ambient: Int, floor: Int): MicVadSensitivity =
    MicVadSensitivity.fromMargins(ambient, floor)
