/*
 * Returns a cached clip-wait clip, otherwise a random one; an exception from the random prepare
 * becomes null.
 */
package com.lanvotia.anyaudioguide.audio

internal suspend fun InlineAudioPlayer.prepareClipWaitFillerClip(): com.lanvotia.anyaudioguide.audio.CannedIntroClip? =
    cannedIntroPlayer.prepareCached(CannedIntroKind.ClipWait)
        ?: runCatching { cannedIntroPlayer.prepareRandom(CannedIntroKind.ClipWait) }.getOrNull()
