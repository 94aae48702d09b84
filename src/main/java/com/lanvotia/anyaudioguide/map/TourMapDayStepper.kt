package com.lanvotia.anyaudioguide.map

/**
 * Step day filter between the sentinel **0** (All days) and days that have ≥1 stop.
 *
 * - From All: [delta] +1 → first day in [daysWithStops]; [delta] -1 → last day.
 * - From a day: [delta] +1 → next listed day (none → 0, All). [delta] -1 → previous
 *   listed day; if none, return 0 (All).
 */
object TourMapDayStepper {
    fun step(cur: Int, delta: Int, daysWithStops: List<Int>): Int =
        when {
            delta == 0 -> cur
            daysWithStops.isEmpty() -> 0
            cur == 0 ->
                when {
                    delta > 0 -> daysWithStops.first()
                    else -> daysWithStops.last()
                }
            else -> {
                val idx = daysWithStops.indexOf(cur)
                when {
                    // cur is not a listed day: +1 restarts at the first listed day, -1 falls back
                    // to All (0).
                    idx < 0 ->
                        when {
                            delta > 0 -> daysWithStops.first()
                            else -> 0
                        }
                    // Here delta is an offset, not just a sign: with [1, 3, 4] and cur 3, +1 gives
                    // 4 and +2 runs past the end to 0.
                    idx + delta in daysWithStops.indices -> daysWithStops[idx + delta]
                    else -> 0
                }
            }
        }
}
