/*
 * Pairs a vector icon with an Int resource id for its label.
 */
package com.lanvotia.anyaudioguide.ui.trip.dashboard

import androidx.compose.ui.graphics.vector.ImageVector

data class HowtoFeature(val icon: ImageVector, val labelRes: Int)
