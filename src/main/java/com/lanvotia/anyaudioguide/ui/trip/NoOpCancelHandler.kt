package com.lanvotia.anyaudioguide.ui.trip

// Cancellation of the trips refresh needs no cleanup.
internal object NoOpCancelHandler : (Throwable) -> Unit {
    /**
     * Runs only if cancellation races the resume; there is nothing to undo.
     */
    override fun invoke(cause: Throwable) = Unit
}
