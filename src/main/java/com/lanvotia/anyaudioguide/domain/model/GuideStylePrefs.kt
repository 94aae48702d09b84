/*
 * Holds four style sliders as floats and maps each slider to a discrete band index. The bands pick
 * entries from caller-supplied label lists to build a one-line summary.
 */
package com.lanvotia.anyaudioguide.domain.model

data class GuideStylePrefs(
    val length: Float = 0.7f,
    val funFactor: Float = 0.4f,
    val historyDepth: Float = 0.8f,
    val affirmation: Float = 0.35f,
) {
    /**
     * Each value is banded and looked up in its own label list, then the results are joined with
     * dots; the defaults 0.7, 0.4, 0.8 and 0.35 give bands 5, 2, 4 and 2.
     */
    fun trailingSummary(labels: GuideStyleBandLabels): String =
        listOf(
            labels.length.at(lengthBand(length)),
            labels.funFactor.at(funBand(funFactor)),
            labels.historyDepth.at(historyBand(historyDepth)),
            labels.affirmation.at(affirmationBand(affirmation)),
        ).joinToString(" · ")

    /**
     * A band outside the list falls back to the last label, and an empty list yields an empty
     * string rather than throwing.
     */
    private fun List<String>.at(band: Int): String =
        if (band in indices) this[band] else lastOrNull().orEmpty()

    companion object {
        val DEFAULT = GuideStylePrefs()

        // Each count equals the number of branches in the matching band function below, so a label
        // list shorter than its count falls back to its last label.
        const val LENGTH_BAND_COUNT = 7
        const val FUN_BAND_COUNT = 6
        const val HISTORY_BAND_COUNT = 6
        const val AFFIRMATION_BAND_COUNT = 7

        /** Values at or below EXTREME_LOW, or at or above EXTREME_HIGH, fall into the outermost bands. */
        private const val EXTREME_LOW = 0.01f
        private const val EXTREME_HIGH = 0.99f

        // The band is set by the first bound the value is below. For example, 0.15 is not below
        // 0.1 but is below 0.2, so it gets band 2. Negative values land in band 0 and values above
        // one land in the top band.
        fun lengthBand(value: Float): Int = when {
            value <= EXTREME_LOW -> 0
            value < 0.1f -> 1
            value < 0.2f -> 2
            value < 0.35f -> 3
            value < 0.5f -> 4
            value < EXTREME_HIGH -> 5
            else -> 6
        }

        fun funBand(value: Float): Int = when {
            value <= EXTREME_LOW -> 0
            value < 0.25f -> 1
            value < 0.5f -> 2
            value < 0.75f -> 3
            value < EXTREME_HIGH -> 4
            else -> 5
        }

        fun historyBand(value: Float): Int = when {
            value <= EXTREME_LOW -> 0
            value < 0.35f -> 1
            value < 0.5f -> 2
            value < 0.8f -> 3
            value < EXTREME_HIGH -> 4
            else -> 5
        }

        fun affirmationBand(value: Float): Int = when {
            value <= EXTREME_LOW -> 0
            value < 0.25f -> 1
            value < 0.5f -> 2
            value < 0.75f -> 3
            value < 0.9f -> 4
            value < EXTREME_HIGH -> 5
            else -> 6
        }
    }
}
