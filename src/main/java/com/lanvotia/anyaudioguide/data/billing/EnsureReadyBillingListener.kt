/*
 * Resumes a suspended coroutine once BillingClient setup finishes, whatever the response code; a
 * disconnection is only logged and resumes nothing.
 */
package com.lanvotia.anyaudioguide.data.billing

import android.util.Log
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class EnsureReadyBillingListener(
    private val cont: CancellableContinuation<Unit>,
) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The isActive check keeps a cancelled or already resumed continuation from being resumed
        // again.
        if (cont.isActive) cont.resume(Unit)
    }

    override fun onBillingServiceDisconnected() {
        Log.i("AnyAudioGuide", "play_billing disconnected")
    }
}
