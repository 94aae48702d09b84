package com.lanvotia.anyaudioguide.ui.trip

import kotlinx.coroutines.CancellableContinuation

// Resumes the continuation with Unit if it is still active.
internal class ResumeIfActive(
    private val cont: CancellableContinuation<Unit>,
) : () -> Unit {
    override fun invoke() {
        // Skips a continuation that is already resumed, since resuming twice throws.
        if (cont.isActive) cont.resume(Unit, IgnoreCancellation)
    }
}
