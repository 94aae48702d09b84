/*
 * Pairs a feature icon with the string resource that labels it.
 */
package com.lanvotia.anyaudioguide.ui.subscription

import androidx.annotation.StringRes

internal data class PlanFeature(
    val icon: FeatureIcon,
    @StringRes val labelRes: Int,
)
