package com.lanvotia.anyaudioguide.notifications

import android.content.Context
import android.content.Intent
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Alarms do not survive a reboot or an app update: this puts the tour reminders back from the
 * settings (and catches up a slot that passed meanwhile).
 */
@AndroidEntryPoint
class BootCompletedReceiver : Hilt_BootCompletedReceiver() {
    @Inject
    lateinit var scheduler: TourReminderScheduler

    @Inject
    lateinit var notifier: GuideNotifier

    @Inject
    lateinit var log: AppLogger

    override fun onReceive(context: Context, intent: Intent?) {
        // The generated base injects the fields in its onReceive.
        super.onReceive(context, intent)
        val action = intent?.action
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                notifier.ensureChannels()
                scheduler.syncFromSettings()
                log.ui("boot_reminders_rescheduled", "action=$action")
            } catch (t: Throwable) {
                log.warn(AppLogger.Area.STATE, "boot_reminders_fail", t.message.orEmpty())
            } finally {
                pending.finish()
            }
        }
    }
}
