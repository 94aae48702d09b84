package com.lanvotia.anyaudioguide.audio

/**
 * Plans the silence and vocal segments placed between clips for a natural delay level.
 */
object NaturalDelayPlanner {
    const val MIN_LEVEL = 0
    const val MAX_LEVEL = 4

    /** Extra silence added at the highest level. */
    const val LONGER_SILENCE_MS = 2500L

    /** Estimated duration of an inserted vocal clip. */
    const val ESTIMATED_VOCAL_MS = 700L

    fun clamp(level: Int): Int = level.coerceIn(MIN_LEVEL, MAX_LEVEL)

    /**
     * Whether to play a filler vocal clip after the transition silence for [gapIndex].
     */
    fun insertVocal(gapIndex: Int, level: Int): Boolean {
        // Out-of-range levels are clamped, so -1 acts as 0 and 9 acts as 4.
        val l = clamp(level)
        return when (l) {
            0 -> false
            1 -> false
            // Vocals go on even gaps only: 0, 2, 4 and so on.
            2 -> gapIndex % 2 == 0
            3 -> true
            4 -> true
            else -> false
        }
    }

    fun longerSilenceCount(level: Int): Int =
        if (clamp(level) == 4) 1 else 0

    /**
     * Short silence at the start of the gap; none at levels 0 and 4.
     */
    fun shortSilenceMs(gapIndex: Int, level: Int): Long =
        when (clamp(level)) {
            0 -> 0L
            1, 2, 3 -> 1000L
            else -> 0L
        }

    /**
     * Level 1 gives 1000. Level 2 gives 1700 on even gaps and 1000 on odd ones. Level 3 gives
     * 1700, and level 4 gives 2500 + 700 = 3200.
     */
    fun estimatedGapMs(gapIndex: Int, level: Int): Long =
        broadcastSilenceSegments(gapIndex, level).sum()

    /**
     * Gap segments in playback order: short silence, longer silence, then the estimated vocal
     * duration when a vocal is inserted. Empty when [level] == [MIN_LEVEL].
     */
    fun broadcastSilenceSegments(gapIndex: Int, level: Int): List<Long> {
        val l = clamp(level)
        if (l == MIN_LEVEL) return emptyList()
        val segments = ArrayList<Long>(3)
        val lead = shortSilenceMs(gapIndex, l)
        if (lead > 0L) {
            segments.add(lead)
        }
        repeat(longerSilenceCount(l)) {
            segments.add(LONGER_SILENCE_MS)
        }
        if (insertVocal(gapIndex, l)) {
            segments.add(ESTIMATED_VOCAL_MS)
        }
        return segments
    }
}
