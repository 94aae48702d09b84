/*
 * Holds decoded billing products plus a dev_accept flag; missing fields default to empty list and
 * false.
 */
package com.lanvotia.anyaudioguide.data.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingProductsResponse(
    val products: List<BillingProductDto> = emptyList(),
    val dev_accept: Boolean = false,
)
