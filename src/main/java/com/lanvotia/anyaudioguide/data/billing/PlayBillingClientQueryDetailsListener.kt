/*
 * Adapts a product details query callback to a coroutine, resuming with the
 * QueryProductDetailsResult on OK and with null for any other response code, so callers need only
 * a null check.
 */
package com.lanvotia.anyaudioguide.data.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class PlayBillingClientQueryDetailsListener(
    private val cont: CancellableContinuation<QueryProductDetailsResult?>,
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(br: BillingResult, details: QueryProductDetailsResult) {
        // Skips resuming once the continuation is cancelled or already resumed.
        if (cont.isActive) {
            if (br.responseCode == BillingClient.BillingResponseCode.OK) {
                cont.resume(details)
            } else {
                cont.resume(null)
            }
        }
    }
}
