/*
 * Turns a purchase acknowledgement callback into a resume with Unit; the BillingResult is ignored,
 * so the suspended caller learns only that the call finished.
 */
package com.lanvotia.anyaudioguide.data.billing

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class PlayBillingClientAcknowledgeListener(
    private val cont: CancellableContinuation<Unit>,
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        if (cont.isActive) cont.resume(Unit)
    }
}
