package com.lanvotia.anyaudioguide.notifications

/**
 * Pure policy for in-app / scheduled tour reminder windows (local wall clock).
 *
 * **One notification per day, in one band only.** Earlier reminders in the morning band are
 * skipped when the tick fires after noon so we never double up with the evening slot. Same for
 * the evening band: if its window is gone, we do **not** catch up with the morning text on the
 * same day.
 */
object TourReminderPolicy {
    /** Morning slot: 09:00–12:00 local. */
    const val MORNING_START_HOUR = 9
    const val MORNING_END_HOUR = 12

    /** Evening slot: 18:00–21:00 local. */
    const val EVENING_START_HOUR = 18
    const val EVENING_END_HOUR = 21

    fun inMorningWindow(
        hourOfDay: Int,
        minute: Int,
    ): Boolean {
        // Minutes since midnight. The end is exclusive: 11:59 gives 719, which is inside 540 until
        // 720, while 12:00 gives 720, which is outside.
        val m = hourOfDay * 60 + minute
        val start = MORNING_START_HOUR * 60
        val end = MORNING_END_HOUR * 60
        return m in start until end
    }

    fun inEveningWindow(
        hourOfDay: Int,
        minute: Int,
    ): Boolean {
        // Example: 20:30 gives 1230, inside 1080 until 1260. 21:00 gives 1260 and is already
        // outside.
        val m = hourOfDay * 60 + minute
        val start = EVENING_START_HOUR * 60
        val end = EVENING_END_HOUR * 60
        return m in start until end
    }

    /**
     * @param lastFiredLocalDate `yyyy-MM-dd` of the last time this reminder was **handled** for
     *   `morning` or `evening`, whether the notification was posted or the window had already
     *   passed and we simply marked the day done without catching up.
     * @param todayLocalDate same format as [lastFiredLocalDate] for the current local date.
     */
    fun shouldCatchUp(
        kind: String,
        enabled: Boolean,
        lastFiredLocalDate: String?,
        todayLocalDate: String,
        hourOfDay: Int,
        minute: Int,
        hasActiveTripInDates: Boolean,
    ): Boolean {
        if (!enabled || !hasActiveTripInDates) return false
        // Plain string equality, so both dates must use the same yyyy-MM-dd format.
        if (lastFiredLocalDate == todayLocalDate) return false
        // Any kind other than morning or evening never fires.
        return when (kind) {
            "morning" -> inMorningWindow(hourOfDay, minute)
            "evening" -> inEveningWindow(hourOfDay, minute)
            else -> false
        }
    }
}
