/*
 * Done callback that resumes a suspended trips refresh at most once.
 */
package com.lanvotia.anyaudioguide.ui.trip

import kotlinx.coroutines.CancellableContinuation

internal class TripsRefreshDone(
    private val cont: CancellableContinuation<Unit>,
) : (() -> Unit) {
    override fun invoke() {
        // The isActive check makes a repeat call, or a call after cancellation, do nothing.
        if (cont.isActive) cont.resume(Unit, NoOpCancelHandler)
    }
}
