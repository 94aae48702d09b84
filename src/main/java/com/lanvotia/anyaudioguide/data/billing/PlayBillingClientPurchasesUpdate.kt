/*
 * Runs as a suspend function on a purchases-updated result and routes by response code: on OK each
 * purchase goes to handlePurchase, and every other outcome is passed to failWaiters as a
 * PlayBuyResult.
 */
package com.lanvotia.anyaudioguide.data.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope

class PlayBillingClientPurchasesUpdate(
    private val result: BillingResult,
    private val client: PlayBillingClient,
    private val purchases: List<Purchase>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list counts as empty, so OK without purchases becomes Error("no
                // purchase").
                val list = purchases.orEmpty()
                if (list.isEmpty()) {
                    client.failWaiters(PlayBuyResult.Error("no purchase"))
                } else {
                    list.forEach { purchase -> client.handlePurchase(purchase) }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                client.failWaiters(PlayBuyResult.Canceled)
            else -> client.failWaiters(
                PlayBuyResult.Error(result.debugMessage.ifBlank { "billing ${result.responseCode}" })
            )
        }
    }
}
