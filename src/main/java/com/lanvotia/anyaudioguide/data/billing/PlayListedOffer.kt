package com.lanvotia.anyaudioguide.data.billing

/**
 * A listed offer: the product id, its formatted price and the offer token (empty when none).
 */
data class PlayListedOffer(val productId: String, val formattedPrice: String, val offerToken: String = "")
