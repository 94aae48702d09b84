/*
 * Builds and posts the app's notifications: it sets up the channels, builds ongoing status
 * notifications for background preparation and a running guide session, and posts one-off alerts
 * for reminders, approaching stops, nearby places, a ready guide and a verified email. Every build
 * and show path first calls ensureChannels, so each channel exists before a notification is built
 * against it. Taps open MainActivity through PendingIntents whose extras carry what to show, while
 * the session notification's record, stop and hands-free buttons send broadcasts to
 * GuideSessionActionReceiver. The guide session and hands-free notifications share notification id
 * ID_HANDS_FREE, so posting either replaces the other and one cancel removes both.
 */
package com.lanvotia.anyaudioguide.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.lanvotia.anyaudioguide.MainActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance through Hilt; it holds no mutable state, only the application context and
 * the injected deep-link helper.
 */
@Singleton
class GuideNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tourEngageDeepLink: TourEngageDeepLink,
) {
    /**
     * Runs before every build and show, which is harmless. Creating a channel whose id already
     * exists only updates its name and description, and the system keeps the importance, sound and
     * badge setting from the channel's first creation.
     */
    fun ensureChannels() {
        // Without a NotificationManager the method returns before creating or deleting anything,
        // and the ID_TOUR_LOCATION cancel below is skipped as well.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ACCOUNT,
                context.getString(R.string.notify_channel_account),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notify_channel_account_desc)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_REMINDERS,
                context.getString(R.string.notify_channel_reminders),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notify_channel_reminders_desc)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_GUIDE_READY,
                context.getString(R.string.notify_channel_guide_ready),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notify_channel_guide_ready_desc)
            },
        )
        // This is the only channel with high importance and a custom sound. Both approach and
        // nearby-place alerts post to it, so those can pop up and play the alert tone.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_APPROACH,
                context.getString(R.string.notify_channel_approach),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.notify_channel_approach_desc)
                // The android.resource scheme, built from the package name and a raw resource id,
                // points the system at the bundled sound file. The audio attributes mark it as a
                // notification event rather than media.
                val soundUri = Uri.parse(
                    "android.resource://${context.packageName}/${R.raw.gps_alert}",
                )
                val audioAttr = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                setSound(soundUri, audioAttr)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PREPARING,
                context.getString(R.string.notify_channel_preparing),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notify_channel_preparing_desc)
                // Badges are off for both ongoing status channels, so a long-running preparation
                // or session notification leaves no dot on the launcher icon.
                setShowBadge(false)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_HANDS_FREE,
                context.getString(R.string.notify_channel_hands_free),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.notify_channel_hands_free_desc)
                setShowBadge(false)
            },
        )
        // Удаляем устаревшие каналы.
        manager.deleteNotificationChannel(CHANNEL_PREPARING_LEGACY)
        manager.deleteNotificationChannel(CHANNEL_HANDS_FREE_LEGACY)
        // Снимаем уведомление с ID_TOUR_LOCATION, если оно показано.
        runCatching { NotificationManagerCompat.from(context).cancel(ID_TOUR_LOCATION) }
    }

    /**
     * Only builds the notification; posting it, and rebuilding it with a new status text, is up to
     * the caller.
     */
    fun buildPreparingNotification(status: String): Notification {
        ensureChannels()
        val openApp = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP plus SINGLE_TOP, a running MainActivity is brought forward with the
            // activities above it cleared. It receives the intent as a new intent instead of being
            // recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code ID_PREPARING keeps this PendingIntent apart from the other MainActivity
        // intents. FLAG_IMMUTABLE is required on current Android versions, and FLAG_UPDATE_CURRENT
        // makes a rebuild overwrite the stored extras.
        val pi = PendingIntent.getActivity(
            context,
            ID_PREPARING,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing stops the user from swiping it away, and setOnlyAlertOnce lets a status update
        // repost under the same id without alerting again.
        return NotificationCompat.Builder(context, CHANNEL_PREPARING)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(context.getString(R.string.notify_brand_title))
            .setContentText(status)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    /**
     * Its tap intent carries no extras, so a tap only brings the app forward.
     */
    fun buildHandsFreeNotification(status: String, tripId: Long? = null): Notification {
        ensureChannels()
        val openGuide = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Uses request code ID_HANDS_FREE, the same as the guide session's open intent.
        // PendingIntents that differ only in extras count as one, so with FLAG_UPDATE_CURRENT
        // whichever was built last sets the extras both tap targets deliver.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            ID_HANDS_FREE,
            openGuide,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once when a
        // foreground service uses it, instead of after the short delay newer Android versions may
        // apply.
        return NotificationCompat.Builder(context, CHANNEL_HANDS_FREE)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(context.getString(R.string.notify_hands_free_title))
            .setContentText(status)
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Always adds three actions: record or stop, then the hands-free toggle, then close. Example:
     * recording = true and handsFree = false give stop with the pause icon, the turn-on hands-free
     * label, and close.
     */
    fun buildGuideSessionNotification(
        status: String,
        tripId: Long?,
        handsFree: Boolean,
        recording: Boolean,
        gpsFollowing: Boolean = false,
    ): Notification {
        ensureChannels()
        // A tap opens the guide. EXTRA_TRIP_ID is added only for a non-null tripId, so it is
        // absent otherwise.
        val openGuide = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_GUIDE, true)
            putExtra(EXTRA_ENGAGE_INTERNAL, true)
            if (tripId != null) putExtra(EXTRA_TRIP_ID, tripId)
        }
        val openPendingIntent = PendingIntent.getActivity(
            context,
            ID_HANDS_FREE,
            openGuide,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Close goes through MainActivity rather than the receiver. It uses its own request code,
        // ID_GUIDE_ACTION_CLOSE, so it never overwrites the open intent's extras.
        val closeIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CLOSE_GUIDE, true)
            putExtra(EXTRA_ENGAGE_INTERNAL, true)
        }
        val closePendingIntent = PendingIntent.getActivity(
            context,
            ID_GUIDE_ACTION_CLOSE,
            closeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Each button gets its own broadcast PendingIntent. The distinct action strings and
        // request codes keep the three apart.
        val recordIntent = broadcastPending(
            ID_GUIDE_ACTION_RECORD,
            "com.lanvotia.anyaudioguide.action.GUIDE_SESSION_RECORD",
        )
        val stopIntent = broadcastPending(
            ID_GUIDE_ACTION_STOP,
            "com.lanvotia.anyaudioguide.action.GUIDE_SESSION_STOP",
        )
        val handsFreeIntent = broadcastPending(
            ID_GUIDE_ACTION_TOGGLE_HF,
            "com.lanvotia.anyaudioguide.action.GUIDE_SESSION_TOGGLE_HF",
        )
        // The label names what a tap will do: with hands-free on, it offers to turn it off.
        val handsFreeLabel = if (handsFree) {
            context.getString(R.string.notify_guide_action_hands_free_off)
        } else {
            context.getString(R.string.notify_guide_action_hands_free)
        }

        // BigTextStyle lets a long status expand beyond the single line of content text.
        val builder = NotificationCompat.Builder(context, CHANNEL_HANDS_FREE)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(
                context.getString(
                    if (gpsFollowing) R.string.notify_guide_session_title_following
                    else R.string.notify_guide_session_title,
                ),
            )
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(status))
            .setContentIntent(openPendingIntent)

        // Exactly one of record and stop is shown, chosen by the recording flag the caller passes
        // in.
        if (recording) {
            builder.addAction(
                R.drawable.ic_pause,
                context.getString(R.string.notify_guide_action_stop),
                stopIntent,
            )
        } else {
            builder.addAction(
                R.drawable.ic_guide,
                context.getString(R.string.notify_guide_action_record),
                recordIntent,
            )
        }

        // Actions appear in the order they are added, so the toggle and close follow the record or
        // stop button.
        return builder
            .addAction(R.drawable.ic_chat, handsFreeLabel, handsFreeIntent)
            .addAction(R.drawable.ic_close, context.getString(R.string.notify_guide_action_close), closePendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Posts under ID_HANDS_FREE, replacing any earlier session or hands-free notification. Calling
     * it again with new arguments updates the status and buttons without a fresh alert.
     */
    fun showGuideSessionNotification(
        status: String,
        tripId: Long?,
        handsFree: Boolean,
        recording: Boolean,
        gpsFollowing: Boolean = false,
    ) {
        val notification = buildGuideSessionNotification(
            status = status,
            tripId = tripId,
            handsFree = handsFree,
            recording = recording,
            gpsFollowing = gpsFollowing,
        )
        // runCatching drops any exception thrown by notify, so a failed post neither crashes nor
        // reports back to the caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(ID_HANDS_FREE, notification)
        }
    }

    /**
     * Uses the same id as the session notification, so the two replace each other.
     */
    fun showHandsFreeNotification(status: String, tripId: Long? = null) {
        val notification = buildHandsFreeNotification(status, tripId)
        runCatching {
            NotificationManagerCompat.from(context).notify(ID_HANDS_FREE, notification)
        }
    }

    /**
     * Removes whatever currently holds ID_HANDS_FREE, whether the session or the plain hands-free
     * notification.
     */
    fun cancelGuideSessionNotification() {
        runCatching {
            NotificationManagerCompat.from(context).cancel(ID_HANDS_FREE)
        }
    }

    /**
     * The explicit component sends the broadcast to GuideSessionActionReceiver, and immutability
     * keeps the action exactly as set here.
     */
    private fun broadcastPending(requestCode: Int, action: String): PendingIntent {
        val intent = Intent(context, GuideSessionActionReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * A null tripTitle selects the generic body; otherwise the title is formatted into the
     * trip-specific text. The notification posts on the reminders channel with engage kind
     * "morning".
     */
    fun showMorningReminder(tripTitle: String?) {
        val title = context.getString(R.string.notify_morning_title)
        val body = if (tripTitle != null) {
            context.getString(R.string.notify_morning_body_trip, tripTitle)
                ?: context.getString(R.string.notify_morning_body)
        } else {
            context.getString(R.string.notify_morning_body)
        }
        show(
            id = ID_MORNING,
            channel = CHANNEL_REMINDERS,
            title = title,
            body = body,
            engageKind = "morning",
        )
    }

    /**
     * Same shape as the morning reminder, but under ID_EVENING with kind "evening", so the two
     * reminders can be shown side by side.
     */
    fun showEveningReminder(tripTitle: String?) {
        val title = context.getString(R.string.notify_evening_title)
        val body = if (tripTitle != null) {
            context.getString(R.string.notify_evening_body_trip, tripTitle)
                ?: context.getString(R.string.notify_evening_body)
        } else {
            context.getString(R.string.notify_evening_body)
        }
        show(
            id = ID_EVENING,
            channel = CHANNEL_REMINDERS,
            title = title,
            body = body,
            engageKind = "evening",
        )
    }

    /**
     * Without an engage kind no nonce is created. A null tripId leaves the tap as a plain app
     * open, without the open-guide extras.
     */
    fun showGuideReady(tripId: Long?) {
        show(
            id = ID_GUIDE_READY,
            channel = CHANNEL_GUIDE_READY,
            title = context.getString(R.string.notify_guide_ready_title),
            body = context.getString(R.string.notify_guide_ready_body),
            openGuideTripId = tripId,
        )
    }

    /**
     * Example: showApproachAlert("Old Bridge", "200 m", 7) posts under ID_APPROACH with the title
     * "Old Bridge" and a body formatted with "200 m". Its tap intent carries engage_kind
     * "approach", engage_stop_id 7, the name and the label. A later approach alert replaces this
     * one.
     */
    fun showApproachAlert(stopName: String, distanceLabel: String, stopId: Long? = null) {
        val body = context.getString(R.string.notify_approach_body, distanceLabel)
        show(
            id = ID_APPROACH,
            channel = CHANNEL_APPROACH,
            title = stopName,
            body = body,
            engageKind = "approach",
            stopId = stopId,
            stopName = stopName,
            distanceLabel = distanceLabel,
        )
    }

    /**
     * Shares the approach channel and tone but posts under ID_POI, so it never replaces an
     * approach alert. The place id travels in the engage_stop_id extra, with kind "poi".
     */
    fun showPoiNearAlert(poiName: String, distanceLabel: String, poiId: Long? = null) {
        val body = context.getString(R.string.notify_poi_body, distanceLabel)
        show(
            id = ID_POI,
            channel = CHANNEL_APPROACH,
            title = poiName,
            body = body,
            engageKind = "poi",
            stopId = poiId,
            stopName = poiName,
            distanceLabel = distanceLabel,
        )
    }

    /**
     * Passes no engage extras, so a tap only opens the app.
     */
    fun notifyEmailVerified() {
        show(
            id = ID_EMAIL_VERIFIED,
            channel = CHANNEL_ACCOUNT,
            title = context.getString(R.string.auth_verified_notify_title),
            body = context.getString(R.string.auth_verified_notify_body),
        )
    }

    /**
     * The shared path for one-off alerts. The id serves as both notification id and PendingIntent
     * request code. Each kind therefore keeps its own tap intent, and a repeat of the same kind
     * replaces the earlier notification and its extras.
     */
    private fun show(
        id: Int,
        channel: String,
        title: String,
        body: String,
        engageKind: String? = null,
        stopId: Long? = null,
        stopName: String? = null,
        distanceLabel: String? = null,
        silent: Boolean = false,
        openGuideTripId: Long? = null,
    ) {
        ensureChannels()
        val openApp = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (engageKind != null) {
                putExtra(EXTRA_ENGAGE_INTERNAL, true)
                // Every post asks the deep-link helper for a fresh nonce and places it beside the
                // engage fields.
                putExtra(EXTRA_ENGAGE_NONCE, tourEngageDeepLink.createNotificationNonce())
                putExtra("engage_kind", engageKind)
                if (stopId != null) putExtra("engage_stop_id", stopId)
                if (stopName != null) putExtra("engage_stop_name", stopName)
                if (distanceLabel != null) putExtra("engage_distance_label", distanceLabel)
            }
            // This block is independent of the engage block. Both may set EXTRA_ENGAGE_INTERNAL,
            // always to the same value true.
            if (openGuideTripId != null) {
                putExtra(EXTRA_OPEN_GUIDE, true)
                putExtra(EXTRA_ENGAGE_INTERNAL, true)
                putExtra(EXTRA_TRIP_ID, openGuideTripId)
            }
        }
        val openPendingIntent = PendingIntent.getActivity(
            context,
            id,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Auto-cancel removes the alert once it is tapped. silent lowers the priority and mutes
        // the alert, while on channel-based Android versions the channel's importance decides how
        // it appears.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setPriority(
                if (silent) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_HIGH,
            )
            .setSilent(silent)
            .build()
        // As with the status notifications, a failed notify is swallowed.
        runCatching {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }

    /**
     * Channel ids are the keys the system stores channel settings under, so renaming one creates a
     * new channel. The legacy ids appear only to be deleted in ensureChannels.
     */
    companion object {
        const val CHANNEL_ACCOUNT = "account"
        const val CHANNEL_REMINDERS = "tour_reminders"
        const val CHANNEL_GUIDE_READY = "guide_ready"
        const val CHANNEL_APPROACH = "approach_alerts_v2"
        public const val CHANNEL_PREPARING = "guide_preparing_v2"
        private const val CHANNEL_PREPARING_LEGACY = "guide_preparing"
        private const val CHANNEL_HANDS_FREE_LEGACY = "hands_free_listening"
        const val CHANNEL_HANDS_FREE = "hands_free_listening_v2"
        const val CHANNEL_TOUR_LOCATION = "tour_location"
        /**
         * All ids from 1001 to 1013 are distinct. This matters because several of them also serve
         * as PendingIntent request codes, where a clash would merge tap intents.
         */
        const val ID_MORNING = 1001
        const val ID_EVENING = 1002
        const val ID_APPROACH = 1003
        const val ID_PREPARING = 1004
        const val ID_HANDS_FREE = 1005
        const val ID_EMAIL_VERIFIED = 1006
        const val ID_POI = 1007
        const val ID_GUIDE_ACTION_RECORD = 1008
        const val ID_GUIDE_ACTION_STOP = 1009
        const val ID_GUIDE_ACTION_TOGGLE_HF = 1010
        const val ID_GUIDE_ACTION_CLOSE = 1011
        const val ID_TOUR_LOCATION = 1012
        const val ID_GUIDE_READY = 1013
        /**
         * These extra keys are what MainActivity receives on the tap intents built here. Changing
         * a value changes what those intents deliver.
         */
        const val EXTRA_OPEN_GUIDE = "com.lanvotia.anyaudioguide.OPEN_GUIDE"
        const val EXTRA_CLOSE_GUIDE = "com.lanvotia.anyaudioguide.CLOSE_GUIDE"
        const val EXTRA_TRIP_ID = "com.lanvotia.anyaudioguide.TRIP_ID"
        const val EXTRA_ENGAGE_INTERNAL = "com.lanvotia.anyaudioguide.ENGAGE_INTERNAL"
        const val EXTRA_ENGAGE_NONCE = "com.lanvotia.anyaudioguide.ENGAGE_NONCE"
        const val EXTRA_START_RECORD = "com.lanvotia.anyaudioguide.START_RECORD"
    }
}
