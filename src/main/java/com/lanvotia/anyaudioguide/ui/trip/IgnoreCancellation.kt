package com.lanvotia.anyaudioguide.ui.trip

// No-op onCancellation handler for CancellableContinuation.resume.
internal object IgnoreCancellation : (Throwable) -> Unit {
    /**
     * There is nothing to release when a resume is dropped after cancellation.
     */
    override fun invoke(cause: Throwable) {}
}
