/*
 * Splits a 0..2 volume between ExoPlayer's own volume, which is capped at 1, and a
 * LoudnessEnhancer gain in millibels. That gain covers the part of the volume above 1 plus any
 * extra boost the caller asks for. The enhancer is created lazily for the player's audio session
 * and rebuilt when the session id changes. It is released when the session id is 0 or when the
 * effect throws.
 */
package com.lanvotia.anyaudioguide.audio

import android.media.audiofx.LoudnessEnhancer
import androidx.media3.exoplayer.ExoPlayer

/**
 * Volume for the app's [ExoPlayer]: Exo's volume (0..1) covers down to mute, and a
 * [LoudnessEnhancer] adds gain above unity plus any extra boost requested by the caller.
 */
class ExoPlaybackGain {

    private var enhancer: LoudnessEnhancer? = null
    private var boundSessionId: Int = 0

    fun apply(player: ExoPlayer, volume: Float, extraBoostMb: Int = 0) {
        val v = volume.coerceIn(0f, 2f)
        player.volume = v.coerceAtMost(1f)
        // Example: volume 1.5 gives 0.5 × 600 = 300 mB, and with extraBoostMb 400 the sum of 700
        // stays under the 1000 cap.
        val userBoostMb = if (v > 1f) ((v - 1f) * BOOST_MB_AT_DOUBLE).toInt() else 0
        val boostMb = (extraBoostMb.coerceAtLeast(0) + userBoostMb).coerceIn(0, MAX_BOOST_MB)
        applyBoost(player.audioSessionId, boostMb)
    }

    fun mute(player: ExoPlayer) {
        player.volume = 0f
        applyBoost(player.audioSessionId, 0)
    }

    fun release() {
        runCatching { enhancer?.release() }
        enhancer = null
        boundSessionId = 0
    }

    private fun applyBoost(sessionId: Int, boostMb: Int) {
        if (sessionId == 0) {
            release()
            return
        }
        try {
            val fx = enhancer ?: LoudnessEnhancer(sessionId).also {
                enhancer = it
                boundSessionId = sessionId
            }
            // A changed session id means the cached enhancer belongs to an old session, so it is
            // released and a new one is bound before the gain is set.
            if (boundSessionId != sessionId) {
                runCatching { fx.release() }
                val rebound = LoudnessEnhancer(sessionId).also {
                    enhancer = it
                    boundSessionId = sessionId
                }
                rebound.setTargetGain(boostMb)
                rebound.enabled = boostMb > 0
                return
            }
            fx.setTargetGain(boostMb)
            fx.enabled = boostMb > 0
        } catch (_: RuntimeException) {
            release()
        }
    }

    companion object {
        // 6 dB of boost at volume 2.0.
        private const val BOOST_MB_AT_DOUBLE = 600f
        private const val MAX_BOOST_MB = 1000
    }
}
