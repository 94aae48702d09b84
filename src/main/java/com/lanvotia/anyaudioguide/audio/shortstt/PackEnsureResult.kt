/*
 * Either a ready ShortSttPack or an unavailable reason message.
 */
package com.lanvotia.anyaudioguide.audio.shortstt

sealed class PackEnsureResult {
    data class Ready(val pack: ShortSttPack) : PackEnsureResult()

    data class Unavailable(val message: String) : PackEnsureResult()
}
