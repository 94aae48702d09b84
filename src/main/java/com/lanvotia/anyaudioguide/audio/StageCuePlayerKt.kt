@file:JvmName("StageCuePlayerKt")

package com.lanvotia.anyaudioguide.audio

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

const val CUE_BASE_VOLUME = 0.85f

/** Gain baked into the generated cue WAVs; divided back out of the SoundPool volume. */
const val CUE_BAKED_GAIN = 1.7f

/**
 * The baked gain is divided out. User 1, scale 1 gives 0.85 / 1.7 = 0.5, and scale 2 clamps to
 * 1.0.
 */
fun cueSoundPoolVolume(userVolume: Float, volumeScale: Float): Float {
    val chain = userVolume.coerceAtLeast(0f) * CUE_BASE_VOLUME * volumeScale.coerceAtLeast(0f)
    // Negative inputs were raised to 0 above, so the result always stays within 0 to 1.
    return (chain / CUE_BAKED_GAIN).coerceIn(0f, 1f)
}
