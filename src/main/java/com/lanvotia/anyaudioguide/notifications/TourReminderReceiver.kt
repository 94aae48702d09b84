/*
 * Handles the tour reminder broadcast by keeping it alive with goAsync while an IO coroutine loads
 * the active trip and decides whether to deliver. With no trip, or dates that
 * TourDateFormats.isWithinTourDates rejects, it logs a skip and stops. Otherwise it passes the
 * kind extra and the trip title to TourReminderScheduler.deliverScheduledReminder. The pending
 * result is finished on every path, including early returns and exceptions.
 */
package com.lanvotia.anyaudioguide.notifications

import android.content.Context
import android.content.Intent
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.domain.util.TourDateFormats
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fires scheduled tour reminders. A reminder is delivered only while the active trip is within its tour dates.
 */
@AndroidEntryPoint
class TourReminderReceiver : Hilt_TourReminderReceiver() {

    @Inject
    lateinit var tripRepository: TripRepository

    @Inject
    lateinit var scheduler: TourReminderScheduler

    @Inject
    lateinit var log: AppLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // The Hilt-generated base injects the lateinit fields during super.onReceive, so this call
        // must come before any of them is read.
        super.onReceive(context, intent)
        if (intent?.action != "com.lanvotia.anyaudioguide.action.TOUR_REMINDER") return
        // goAsync lets the coroutine outlive this method's return, and the broadcast stays pending
        // until finish is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val kind = intent?.getStringExtra("kind")
                val trip = tripRepository.getActiveTrip()
                if (trip == null) {
                    log.ui(
                        "tour_reminder_skipped",
                        "kind=$kind reason=no_active_trip",
                    )
                    return@launch
                }
                if (!TourDateFormats.isWithinTourDates(trip.startDate, trip.endDate)) {
                    log.ui(
                        "tour_reminder_skipped",
                        "kind=$kind reason=outside_or_missing_dates start=${trip.startDate} end=${trip.endDate}",
                    )
                    return@launch
                }
                // A broadcast without a "kind" extra ends here without delivery and, unlike the
                // skips above, without a log line.
                if (kind != null) {
                    scheduler.deliverScheduledReminder(kind, trip.title)
                }
            } finally {
                // Running finish in finally releases the broadcast even after return@launch or a
                // thrown repository error.
                pending.finish()
            }
        }
    }
}
