package com.lanvotia.anyaudioguide.data.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Pure decisions for the billing waiter:
 *
 *  1. **Action** ([waiterAction]) — what to do for a purchase notification.
 *  2. **Ordering** ([verifyThenFinish]) — verification completes BEFORE the item is consumed or
 *     acknowledged, so a verification failure leaves the purchase unfinished.
 *  3. **Finish primitive** ([finishIsConsume]) — packs are CONSUMED; anything else is ACKNOWLEDGED.
 *  4. **Restore** ([restoreOnEachSignIn]) — restore on every sign-in transition.
 */
object PlayPurchaseFinish {

    /** Play `Purchase.PurchaseState.PURCHASED`. */
    const val STATE_PURCHASED = 1

    /** Play `Purchase.PurchaseState.PENDING`. */
    const val STATE_PENDING = 2

    /**
     * What the waiter must do for one purchase notification.
     */
    enum class WaiterAction { NoPurchase, Pending, VerifyThenFinish, Error }

    /**
     * @param okPurchaseCount successful purchase notifications.
     * @param purchaseState the purchase state to act on.
     */
    @Suppress("ReturnCount")
    fun waiterAction(okPurchaseCount: Int, purchaseState: Int): WaiterAction {
        // The count check comes before the state, so a zero or negative count yields NoPurchase
        // whatever the state.
        if (okPurchaseCount <= 0) return WaiterAction.NoPurchase
        return when (purchaseState) {
            STATE_PURCHASED -> WaiterAction.VerifyThenFinish
            // Any other state, such as 0, falls through to Error.
            STATE_PENDING -> WaiterAction.Pending
            else -> WaiterAction.Error
        }
    }

    /**
     * [verify] MUST complete before [finish] runs, so a [verify] that throws leaves [finish]
     * uninvoked. Nothing runs unless [purchased].
     */
    suspend fun verifyThenFinish(purchased: Boolean, verify: suspend () -> Unit, finish: suspend () -> Unit) {
        if (!purchased) return
        // If this throws, the exception propagates and finish never runs, leaving the purchase
        // unfinished.
        verify()
        finish()
    }

    /**
     * CONSUME for pack products; ACKNOWLEDGE otherwise.
     */
    fun finishIsConsume(productId: String): Boolean = PlayCatalog.isPack(productId)

    /**
     * Restore on EVERY transition to signed-in (`distinctUntilChanged` on the boolean, `filter`
     * on the signed-in edge); a restore failure must not kill the flow ([runCatching]).
     */
    suspend fun restoreOnEachSignIn(signedIn: Flow<Boolean>, restore: suspend () -> Unit) {
        // Consecutive equal values collapse, so restore runs once per switch to true, including a
        // first emitted true. A repeated true does not rerun it. An exception from restore is
        // caught, so collection continues.
        signedIn.distinctUntilChanged().filter { it }.collect { runCatching { restore() } }
    }
}
