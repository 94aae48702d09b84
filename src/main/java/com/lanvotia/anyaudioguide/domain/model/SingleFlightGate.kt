package com.lanvotia.anyaudioguide.domain.model

/**
 * Lets only one operation be in flight at a time. Plain field, no locking:
 * callers must use it from a single thread.
 */
class SingleFlightGate {
    var isPending = false
        private set

    /** Returns false if an operation is already pending; otherwise marks one pending. */
    fun tryEnter(): Boolean {
        if (isPending) return false
        isPending = true
        return true
    }

    /**
     * Call this after every successful tryEnter, even on failure, or later calls are refused.
     */
    fun exit() {
        isPending = false
    }
}
