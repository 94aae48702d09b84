/*
 * Pairs a key and a display label with an integer type for one audio choice.
 */
package com.lanvotia.anyaudioguide.audio

data class AudioIoChoice(
    val key: String,
    val label: String,
    val type: Int,
)
