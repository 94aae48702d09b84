/*
 * Label lists for each style dimension, indexed by the bands GuideStylePrefs computes.
 */
package com.lanvotia.anyaudioguide.domain.model

data class GuideStyleBandLabels(
    val length: List<String>,
    val funFactor: List<String>,
    val historyDepth: List<String>,
    val affirmation: List<String>,
)
