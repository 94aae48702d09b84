package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.AllowanceDto

/**
 * A fresh state starts loading, with five units preselected and no play-pack prices.
 */
data class AllowanceUiState(
    val loading: Boolean = true,
    val buying: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val allowance: AllowanceDto? = null,
    val selectedUnits: Int = 5,
    val playPackPrices: Map<String, String> = emptyMap(),
)
