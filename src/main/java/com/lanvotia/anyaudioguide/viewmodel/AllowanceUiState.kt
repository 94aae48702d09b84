/*
 * Immutable snapshot of an allowance screen's state; a fresh instance starts loading, with no
 * allowance, no prices and five units selected.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.AllowanceDto

data class AllowanceUiState(
    val isLoading: Boolean = true,
    val isPurchasing: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val allowance: AllowanceDto? = null,
    val selectedUnits: Int = 5,
    val prices: Map<String, String> = emptyMap(),
)
