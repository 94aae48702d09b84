package com.lanvotia.anyaudioguide.audio

/**
 * +3 s pass band tolerance: user picks a base silence tier; we accept hang in [base, base+3 s].
 */
object HandsFreeSilenceTiming {

    const val SLACK_SEC = 3

    /** Displayed allowed range (seconds) for settings UI. */
    fun displayRangeSec(baseSec: Int): Pair<Int, Int> {
        val lo = baseSec.coerceAtLeast(1)
        return lo to (lo + SLACK_SEC)
    }

    fun displayRangeMs(baseSilenceMs: Long): Pair<Long, Long> {
        // Floored at 1 s, e.g. a base of 0 or 500 ms gives [1000, 4000].
        val lo = baseSilenceMs.coerceAtLeast(1000L)
        return lo to (lo + SLACK_SEC * 1000L)
    }

    fun inPassBand(hangAfterSpeechMs: Long, baseSilenceMs: Long): Boolean {
        val (lo, hi) = displayRangeMs(baseSilenceMs)
        // Both ends are inclusive: hang of exactly base or base+3 s passes.
        return hangAfterSpeechMs in lo..hi
    }
}
