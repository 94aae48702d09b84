package com.lanvotia.anyaudioguide.ui.subscription

import androidx.annotation.StringRes

/**
 * Display entry for one plan on the subscription screen.
 */
internal data class PlanCatalog(
    val plan: String,
    @StringRes val titleRes: Int,
    @StringRes val taglineRes: Int,
    val emblemRes: Int,
    val emblemStyle: EmblemStyle,
    val popular: Boolean,
    val features: List<PlanFeature>,
)
