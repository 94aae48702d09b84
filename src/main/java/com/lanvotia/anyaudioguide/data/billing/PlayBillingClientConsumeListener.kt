/*
 * Resumes the suspended caller with Unit when a consume call answers; the BillingResult and the
 * purchase token are both discarded, so only completion is signalled.
 */
package com.lanvotia.anyaudioguide.data.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class PlayBillingClientConsumeListener(
    private val cont: CancellableContinuation<Unit>,
) : ConsumeResponseListener {
    override fun onConsumeResponse(result: BillingResult, token: String) {
        if (cont.isActive) cont.resume(Unit)
    }
}
