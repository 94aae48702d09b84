package com.lanvotia.anyaudioguide.data.billing

/**
 * A verified Play purchase, identified by its product id.
 */
data class PlayVerifiedPurchase(val productId: String)
