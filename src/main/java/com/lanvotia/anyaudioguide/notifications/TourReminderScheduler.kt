/*
 * Keeps two daily reminder alarms, morning and evening, in line with the user's settings and shows
 * the matching notification when one fires or was missed earlier today. syncFromSettings arms or
 * cancels each alarm and then runs the catch-up check. Both the catch-up path and the alarm path
 * go through one shared claim gate, keyed by kind and local date string. A successful claim also
 * stores today as that kind's last-fired date in settings. After either path shows a notification
 * it arms the next alarm for that kind.
 */
package com.lanvotia.anyaudioguide.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Schedules in-guide morning/evening reminder alarms and catches up on a missed reminder
 * for the active trip, claiming each kind at most once per local day.
 */
@Singleton
class TourReminderScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
    private val appSettings: AppSettingsRepository,
    private val tripRepository: TripRepository,
    private val notifier: GuideNotifier,
    private val log: AppLogger,
) {
    /**
     * May be null, and then schedule and cancel quietly do nothing.
     */
    private val alarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * Gives the device-local date as a per-day key for the gate and the stored last-fired date;
     * Locale.US keeps the digits plain ASCII.
     */
    private val localDateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * One instance is shared by catch-up and scheduled delivery, so both compete for the same
     * kind/day claim.
     */
    private val catchUpGate = TourReminderCatchUpGate()

    suspend fun syncFromSettings() {
        val morning = appSettings.morningReminderEnabled.first()
        val evening = appSettings.eveningReminderEnabled.first()
        if (morning) schedule(KIND_MORNING, MORNING_HOUR, MORNING_MINUTE) else cancel(KIND_MORNING)
        if (evening) schedule(KIND_EVENING, EVENING_HOUR, EVENING_MINUTE) else cancel(KIND_EVENING)
        log.ui("tour_reminders_sync", "morning=$morning evening=$evening")
        // Runs after syncing so that a reminder whose time already passed today can still be shown
        // once.
        maybeCatchUp()
    }

    suspend fun maybeCatchUp() {
        val cal = Calendar.getInstance()
        val today = localDateFmt.format(Date())
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        val trip = tripRepository.getActiveTrip()
        // False whenever there is no active trip.
        val inDates = trip != null && TourDateFormats.isWithinTourDates(trip.startDate, trip.endDate)
        val morningOn = appSettings.morningReminderEnabled.first()
        val eveningOn = appSettings.eveningReminderEnabled.first()
        maybeCatchUpKind(KIND_MORNING, morningOn, today, hour, minute, inDates, trip?.title)
        maybeCatchUpKind(KIND_EVENING, eveningOn, today, hour, minute, inDates, trip?.title)
    }

    private suspend fun maybeCatchUpKind(
        kind: String,
        enabled: Boolean,
        today: String,
        hour: Int,
        minute: Int,
        inDates: Boolean,
        title: String?,
    ) {
        // With no active trip, both kinds stop here before the gate is reached, so nothing is
        // recorded as fired.
        val tripTitle = title ?: return
        // A notification follows only if the claim returns true. The first lambda asks the policy,
        // given the stored last-fired date and the current time. The second records today as fired
        // for this kind.
        val claimed = catchUpGate.claim(
            kind,
            today,
            {
                TourReminderPolicy.shouldCatchUp(
                    kind,
                    enabled,
                    appSettings.reminderLastFiredLocalDate(kind),
                    today,
                    hour,
                    minute,
                    inDates,
                )
            },
            { appSettings.markReminderFired(kind, today) },
        )
        if (!claimed) return
        when (kind) {
            KIND_MORNING -> notifier.showMorningReminder(tripTitle)
            KIND_EVENING -> notifier.showEveningReminder(tripTitle)
        }
        log.ui("tour_reminder_catchup", "kind=$kind tripTitleLen=${tripTitle.length}")
        rescheduleAfterFire(kind)
    }

    suspend fun deliverScheduledReminder(
        kind: String,
        title: String,
    ) {
        val today = localDateFmt.format(Date())
        // The check always passes, so only the gate's per-day record decides; a catch-up that
        // already claimed this kind today suppresses this delivery.
        val claimed = catchUpGate.claim(
            kind,
            today,
            { true },
            { appSettings.markReminderFired(kind, today) },
        )
        if (!claimed) {
            log.ui("tour_reminder_skipped", "kind=$kind reason=already_claimed")
            return
        }
        // A kind other than morning or evening shows nothing here.
        when (kind) {
            KIND_MORNING -> notifier.showMorningReminder(title)
            KIND_EVENING -> notifier.showEveningReminder(title)
        }
        log.ui("tour_reminder_fired", "kind=$kind")
        rescheduleAfterFire(kind)
    }

    private fun rescheduleAfterFire(kind: String) {
        // Any kind other than morning gets the evening time.
        val (h, m) = when (kind) {
            KIND_MORNING -> MORNING_HOUR to MORNING_MINUTE
            else -> EVENING_HOUR to EVENING_MINUTE
        }
        schedule(kind, h, m)
    }

    fun schedule(kind: String, hour: Int, minute: Int) {
        val am = alarmManager ?: return
        val triggerAt = nextTriggerMillis(hour, minute)
        val pi = pendingIntent(kind)
        // Clears the matching existing alarm, so each kind has at most one pending.
        cancel(kind)
        // Exact timing is used only on Android 12+ when the exact-alarm permission is granted;
        // otherwise the inexact call may be delayed by the system.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
            am.canScheduleExactAlarms()
        ) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
        log.ui("tour_reminder_scheduled", "kind=$kind hour=$hour")
    }

    fun cancel(kind: String) {
        val am = alarmManager ?: return
        am.cancel(pendingIntent(kind))
        log.ui("tour_reminder_cancelled", "kind=$kind")
    }

    private fun pendingIntent(kind: String): PendingIntent {
        // Extras don't take part in PendingIntent matching, so the request code is what keeps the
        // kinds apart.
        val intent = Intent(context, TourReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
            putExtra(EXTRA_KIND, kind)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras on a matching PendingIntent instead of making a
        // second one.
        return PendingIntent.getBroadcast(
            context,
            requestCode(kind),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Returns the next future occurrence in local time. Asked for 9:00 at 10:30, today's 9:00 has
     * passed, so it gives tomorrow 9:00; at 8:00 it gives today 9:00.
     */
    private fun nextTriggerMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Uses <=, so a call at exactly 9:00:00.000 also moves to the next day.
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }

    /**
     * Unknown kinds all share 2000.
     */
    private fun requestCode(kind: String): Int = when (kind) {
        KIND_MORNING -> 2001
        KIND_EVENING -> 2002
        else -> 2000
    }

    companion object {
        const val EXTRA_KIND = "kind"
        const val KIND_MORNING = "morning"
        const val KIND_EVENING = "evening"
        /**
         * Hours are 24-hour device-local time: 9:00 and 18:00.
         */
        const val MORNING_HOUR = 9
        const val MORNING_MINUTE = 0
        const val EVENING_HOUR = 18
        const val EVENING_MINUTE = 0
        const val ACTION_REMINDER = "com.lanvotia.anyaudioguide.action.TOUR_REMINDER"
    }
}
