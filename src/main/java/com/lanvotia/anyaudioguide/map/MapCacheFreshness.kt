package com.lanvotia.anyaudioguide.map

/**
 * In the shown code, PLAN_CHANGED applies only to tile caches; route lines are CURRENT or STALE.
 */
enum class MapCacheFreshness {
    /** Entry is recent enough or has not yet expired. */
    CURRENT,
    /** Entry exists but is too old or its trip is unknown. */
    STALE,
    /** Trip was updated after the entry was cached. */
    PLAN_CHANGED,
    ;
}
