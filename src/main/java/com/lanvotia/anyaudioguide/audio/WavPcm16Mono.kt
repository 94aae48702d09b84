/*
 * Holds a sample rate together with a raw PCM byte buffer.
 */
package com.lanvotia.anyaudioguide.audio

internal data class WavPcm16Mono(
    val sampleRate: Int,
    val pcm: ByteArray,
)
