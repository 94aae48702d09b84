/*
 * Resumes a suspended purchases query with the BillingResult and purchase list paired together,
 * leaving the caller to inspect the response code; inactive continuations are skipped.
 */
package com.lanvotia.anyaudioguide.data.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class PlayBillingClientQueryListener(
    private val cont: CancellableContinuation<Pair<BillingResult, List<Purchase>>>,
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        if (cont.isActive) cont.resume(billingResult to purchases)
    }
}
