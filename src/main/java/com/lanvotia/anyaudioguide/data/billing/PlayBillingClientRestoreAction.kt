/*
 * Exposes restorePurchases on the given client as a suspend () -> Unit value.
 */
package com.lanvotia.anyaudioguide.data.billing

class PlayBillingClientRestoreAction(private val client: PlayBillingClient) : suspend () -> Unit {
    override suspend fun invoke() {
        client.restorePurchases()
    }
}
