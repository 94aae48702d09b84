/*
 * Groups an intro string resource with two lists of tip lines.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.annotation.StringRes

internal data class TipsCopy(
    @StringRes val intro: Int,
    val walkthrough: List<TipLineRes>,
    val worth: List<TipLineRes>,
)
