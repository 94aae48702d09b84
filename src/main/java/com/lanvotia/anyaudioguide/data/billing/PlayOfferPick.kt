package com.lanvotia.anyaudioguide.data.billing

/**
 * The selected subscription offer: its [offerId], the [offerToken] used for the purchase, and the
 * formatted per-phase price strings.
 */
data class PlayOfferPick(val offerId: String, val offerToken: String, val phasePrices: List<String>)
