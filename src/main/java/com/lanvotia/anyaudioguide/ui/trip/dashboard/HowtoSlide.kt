/*
 * Describes a numbered how-to slide by resource ids plus its feature list.
 */
package com.lanvotia.anyaudioguide.ui.trip.dashboard

data class HowtoSlide(
    val step: Int,
    val titleRes: Int,
    val bodyRes: Int,
    val features: List<HowtoFeature>,
    val illustrationRes: Int,
)
