package com.lanvotia.anyaudioguide.data.billing

/**
 * Resultado normalizado da compra no Google Play.
 */
sealed class PlayBuyResult {
    data object Ok : PlayBuyResult()
    data object Pending : PlayBuyResult()
    data object Canceled : PlayBuyResult()
    /**
     * Built by PlayBillingClientPurchasesUpdate, message is never blank.
     */
    data class Error(val message: String) : PlayBuyResult()
}
