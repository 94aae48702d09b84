package com.lanvotia.anyaudioguide.notifications

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Tour reminders: one band each, once per day, and one winner per day for the catch-up. */
class NotificationRulesTest {
    @Test
    fun reminderFiresInsideItsBandOncePerDay() = runBlocking {
        fun due(kind: String, h: Int, m: Int, last: String? = "2026-05-01", enabled: Boolean = true, trip: Boolean = true) =
            TourReminderPolicy.shouldCatchUp(kind, enabled, last, "2026-05-02", h, m, trip)
        assertTrue(due("morning", 9, 0) && due("morning", 11, 59) && due("evening", 20, 59))
        assertFalse(due("morning", 8, 59) || due("morning", 12, 0) || due("evening", 21, 0))
        assertFalse(due("morning", 10, 0, last = "2026-05-02"))
        assertFalse(due("morning", 10, 0, enabled = false) || due("morning", 10, 0, trip = false) || due("noon", 10, 0))

        val gate = TourReminderCatchUpGate()
        var marks = 0
        assertTrue(gate.claim("morning", "2026-05-02", { true }, { marks++ }))
        // The same day is not claimed again, and the eligibility check is not even asked.
        assertFalse(gate.claim("morning", "2026-05-02", { error("asked") }, { marks++ }))
        assertFalse(gate.claim("evening", "2026-05-02", { false }, { marks++ }))
        // A failed mark leaves the day unclaimed, so the next claim retries.
        runCatching { gate.claim("evening", "2026-05-02", { true }, { error("disk") }) }
        assertTrue(gate.claim("evening", "2026-05-02", { true }, { marks++ }))
        assertTrue(gate.claim("morning", "2026-05-03", { true }, { marks++ }))
        assertEquals(3, marks)
    }
}
