/*
 * Title and detail text pair produced for guide status displays.
 */
package com.lanvotia.anyaudioguide.ui.guide

data class GuideStatusCopy(
    val title: String,
    val detail: String,
)
