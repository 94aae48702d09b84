/*
 * Runs block on Dispatchers.Main.immediate, inline when already on the main thread, and returns
 * its result.
 */
package com.lanvotia.anyaudioguide.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun <T> InlineAudioPlayer.onPlayerThread(crossinline block: () -> T): T =
    withContext(Dispatchers.Main.immediate) {
        block()
    }
