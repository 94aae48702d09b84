package com.lanvotia.anyaudioguide.domain.pipeline

/**
 * FIFO queue for guide turns. [drain] starts the head item and removes it
 * once it has been started.
 */
class GuideTurnQueue(
    private var nextEphemeralId: Long = FIRST_EPHEMERAL_ID,
) {

    private val items = ArrayDeque<GuideTurnQueueItem>()

    /** Returns the next ephemeral id; ids count down. */
    fun nextEphemeralId(): Long {
        // With the default start, ids run -100, -101, -102 and so on, so every one satisfies
        // isSendingPlaceholderId.
        val id = nextEphemeralId
        nextEphemeralId -= 1
        return id
    }

    fun enqueue(item: GuideTurnQueueItem) {
        items.addLast(item)
    }

    fun dequeue(): GuideTurnQueueItem? =
        if (items.isEmpty()) null else items.removeFirst()

    fun peek(): GuideTurnQueueItem? = items.firstOrNull()

    /**
     * If [start] returns true, removes the head item.
     */
    fun drain(start: (GuideTurnQueueItem) -> Boolean): Boolean {
        val head = items.firstOrNull() ?: return false
        // If start returns false or throws, the head stays queued for a later drain.
        return if (start(head)) {
            items.removeFirst()
            true
        } else {
            false
        }
    }

    fun isEmpty(): Boolean = items.isEmpty()

    fun size(): Int = items.size

    /**
     * Returns a copy, so callers can iterate it while the queue keeps changing.
     */
    fun snapshot(): List<GuideTurnQueueItem> = items.toList()

    /** Removes the first queued item with the given ephemeral id. */
    fun remove(ephemeralId: Long): Boolean {
        val item = items.firstOrNull { it.ephemeralId == ephemeralId } ?: return false
        return items.remove(item)
    }

    fun clear() {
        items.clear()
    }

    companion object {
        /** Ephemeral ids are negative and count down from here. */
        const val FIRST_EPHEMERAL_ID: Long = -100

        /**
         * Ids from a custom constructor start above -100 fail this check until the countdown
         * reaches it.
         */
        fun isSendingPlaceholderId(id: Long): Boolean =
            id <= FIRST_EPHEMERAL_ID
    }
}
