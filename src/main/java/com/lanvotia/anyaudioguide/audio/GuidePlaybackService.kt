/*
 * Keeps a Media3 session service attached to the session owned by the injected InlineAudioPlayer,
 * and in the foreground while that session plays. Each onCreate and onStartCommand first posts a
 * plain fallback notification through startForeground, so the start contract is met before any
 * media notification exists. It then attaches the shared session and asks Media3 for a foreground
 * notification update. Updates pass through onUpdateNotification, which throttles them to one per
 * 750 ms and defers held-back ones on a main-thread handler. When the system refuses a foreground
 * start, a shared deadline suspends promotion and updates for five seconds.
 */
package com.lanvotia.anyaudioguide.audio

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.lanvotia.anyaudioguide.MainActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Foreground playback service: keeps a media notification alive while the shared
 * [InlineAudioPlayer] session is playing.
 */
@AndroidEntryPoint
class GuidePlaybackService : Hilt_GuidePlaybackService() {

    /**
     * Supplies the MediaSession this service publishes, and is told when the service is destroyed.
     */
    @Inject
    lateinit var inlineAudioPlayer: InlineAudioPlayer

    @Inject
    lateinit var log: AppLogger

    /**
     * The session registered through addSession. It is compared by identity, so a new session from
     * the player replaces it, and it is removed in onDestroy.
     */
    private var attachedSession: MediaSession? = null
    /**
     * Wall-clock time of the last update handed to Media3, which drives the 750 ms throttle in
     * onUpdateNotification.
     */
    private var lastNotifUpdateMs: Long = 0L
    /**
     * Wall-clock time of the last fallback promotion attempt, which limits promoteWithFallback to
     * one try per second unless bypassed.
     */
    private var lastPromoteAttemptMs: Long = 0L

    /** Runs an update that the throttle held back once its window has passed. */
    private val notifHandler = Handler(Looper.getMainLooper())
    /**
     * Only the newest held-back session is kept, because each deferral overwrites it and reposts
     * the runnable.
     */
    private var pendingNotifSession: MediaSession? = null
    /**
     * Replays the held-back update without requiring foreground. By the time it runs the window
     * has passed, so the throttle lets it through.
     */
    private val deferredNotifUpdate = Runnable {
        pendingNotifSession?.let { onUpdateNotification(it, false) }
    }

    /**
     * Dopo una ForegroundServiceStartNotAllowedException, i tentativi di promozione
     * vengono saltati per [PROMOTE_DENY_BACKOFF_MS].
     */
    private var promoteDeniedUntilMs: Long = 0L
    /**
     * Set on the first refusal so each streak of refusals logs one warning; any successful
     * startForeground clears it.
     */
    private var loggedPromoteDenied: Boolean = false

    /**
     * The channel must exist before the fallback notification is posted. The provider below uses
     * the same NOTIFICATION_ID, so the media notification takes the fallback's place.
     */
    override fun onCreate() {
        super.onCreate()
        ensureMediaNotificationChannel()
        // Satisfy the foreground start contract before the rest of the setup.
        satisfyStartContract(reason = "onCreate")
        val provider = DefaultMediaNotificationProvider.Builder(this)
            .setNotificationId(NOTIFICATION_ID)
            .build()
            .apply {
                setSmallIcon(R.drawable.ic_stat_notify)
            }
        setMediaNotificationProvider(provider)
        // Media3 reports its own refused foreground starts here, and they feed the same backoff as
        // the service's own attempts.
        setListener(
            object : MediaSessionService.Listener {
                override fun onForegroundServiceStartNotAllowedException() {
                    notePromoteDenied("media3_listener")
                }
            },
        )
        // Attaching first gives promoteForStartContract a session; if the player has none yet,
        // only the fallback notification remains.
        attachSharedSession()
        promoteForStartContract()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including a null intent after the system recreates the service, takes
        // the start path.
        val stop = intent?.action == ACTION_STOP
        // Call startForeground for every intent (START_PLAYBACK, null after recreate, STOP included).
        satisfyStartContract(reason = if (stop) "onStartCommand_stop" else "onStartCommand")

        if (stop) {
            attachSharedSession()
            try {
                // Removes the notification that satisfyStartContract just posted before the
                // service stops.
                ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE)
            } catch (_: Throwable) {
                // Not in foreground: nothing to remove.
            }
            // stopSelf(startId) only stops when startId is the latest start request, so a START
            // that arrives after this STOP keeps the service alive.
            stopSelf(startId)
            log.audio("playback_service_stop", "startId=$startId")
            return Service.START_NOT_STICKY
        }
        attachSharedSession()
        promoteForStartContract()
        // Failures from super fall back to START_STICKY.
        return try {
            super.onStartCommand(intent, flags, startId)
        } catch (_: Throwable) {
            Service.START_STICKY
        }
    }

    /**
     * Every controller gets the player's current session; while there is none, null is returned
     * and the connection is refused.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        inlineAudioPlayer.mediaSessionOrNull()

    /**
     * Decides in order: skip during the denial backoff; defer a non-foreground update inside the
     * window; drop a foreground update inside the window while playback is ongoing; otherwise
     * forward it. For example, with the last update at t=1000, a non-foreground update at t=1300
     * is reposted 450 ms later, to run at t=1750.
     */
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        val player = session.player
        // playWhenReady alone is not enough: the player must also be ready (playing) or buffering.
        val playing = player.playWhenReady && player.playbackState == Player.STATE_READY
        val buffering = player.playWhenReady && player.playbackState == Player.STATE_BUFFERING
        // Ask for foreground whenever we are playing or buffering, not only when Media3 requires it.
        val wantsFg = startInForegroundRequired || playing || buffering
        val now = System.currentTimeMillis()
        // While the system denies foreground starts, skip updates until the backoff expires.
        if (isPromoteDenied()) {
            return
        }
        // Throttle repeated updates; a throttled one is deferred to the end of the window.
        if (!wantsFg && now - lastNotifUpdateMs < NOTIF_MIN_INTERVAL_MS) {
            pendingNotifSession = session
            notifHandler.removeCallbacks(deferredNotifUpdate)
            notifHandler.postDelayed(deferredNotifUpdate, NOTIF_MIN_INTERVAL_MS - (now - lastNotifUpdateMs))
            return
        }
        // A foreground-wanting update inside the window is dropped, not deferred, while playback
        // is ongoing. When playback is not ongoing, it passes despite the window.
        if (wantsFg && now - lastNotifUpdateMs < NOTIF_MIN_INTERVAL_MS && isPlaybackOngoing()) {
            return
        }
        // The timestamp is set before the call, so an update that fails still counts against the
        // throttle.
        lastNotifUpdateMs = now
        try {
            super.onUpdateNotification(session, wantsFg)
        } catch (t: Throwable) {
            if (isFgStartNotAllowed(t)) {
                // Foreground start refused: start the backoff and try the fallback notification.
                notePromoteDenied("onUpdateNotification wantsFg=$wantsFg")
                if (wantsFg) promoteWithFallback(titleFor(player))
            } else {
                log.warn(AppLogger.Area.AUDIO, "playback_service_update_notif_failed", t.message.orEmpty())
            }
        }
    }

    /**
     * Removing the task stops the service only when nothing is playing; ongoing playback keeps it
     * and its notification.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!isPlaybackOngoing()) stopSelf()
    }

    /**
     * Cancels the deferred update first so it cannot run after destruction. It then removes the
     * session from the service without releasing it and notifies the player.
     */
    override fun onDestroy() {
        notifHandler.removeCallbacks(deferredNotifUpdate)
        pendingNotifSession = null
        clearListener()
        attachedSession?.let {
            removeSession(it)
            log.audio("playback_service_session_detached", "")
        }
        attachedSession = null
        inlineAudioPlayer.notePlaybackServiceStopped()
        super.onDestroy()
    }

    /**
     * Returns the player's current session and registers it only when it differs by identity from
     * the attached one, removing the old one first. When the player has none, it logs and returns
     * null and leaves any earlier attachment in place.
     */
    private fun attachSharedSession(): MediaSession? {
        val session = inlineAudioPlayer.mediaSessionOrNull()
        if (session == null) {
            log.warn(AppLogger.Area.AUDIO, "playback_service_no_session", "")
            return null
        }
        if (attachedSession !== session) {
            attachedSession?.let { removeSession(it) }
            addSession(session)
            attachedSession = session
            log.audio(
                "playback_service_session_attached",
                "playWhenReady=${session.player.playWhenReady} state=${session.player.playbackState} items=${session.player.mediaItemCount}",
            )
        }
        return session
    }

    /**
     * Startup contract for service callbacks.
     *
     * Always calls [ServiceCompat.startForeground]; when the system refuses with
     * 'ForegroundServiceStartNotAllowed' the backoff starts and the service stops itself.
     */
    private fun satisfyStartContract(reason: String) {
        ensureMediaNotificationChannel()
        val session = attachedSession
        // Uses the current item's title once a session is attached, otherwise the brand name. In
        // onCreate no session is attached yet, so the brand name is shown.
        val title = session?.player?.let(::titleFor) ?: getString(R.string.media_brand_name)
        // Unlike promoteWithFallback, this ignores both the backoff and the throttle, so every
        // start command calls startForeground.
        val error = runCatching {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildFallbackNotification(title),
                foregroundType(),
            )
        }.exceptionOrNull()
        // Success clears any denial deadline and re-arms the one-time warning.
        if (error == null) {
            promoteDeniedUntilMs = 0L
            loggedPromoteDenied = false
            log.audio("playback_service_fg_promoted", "reason=$reason")
        }
        if (error != null) {
            if (isFgStartNotAllowed(error)) {
                notePromoteDenied("satisfy $reason ${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                // Foreground refused by the system: stop the service.
                stopSelf()
            } else {
                log.warn(
                    AppLogger.Area.AUDIO,
                    "playback_service_fg_satisfy_failed",
                    "$reason ${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                )
            }
        }
    }

    /**
     * Requests a foreground notification update for the attached (or newly attached) session.
     */
    private fun promoteForStartContract() {
        // Passes true so the update is never deferred. It can still be skipped by the denial
        // backoff, or by the throttle while playback is ongoing.
        val session = attachedSession ?: attachSharedSession() ?: return
        onUpdateNotification(session, true)
    }

    private fun ensureForegroundPromoted(force: Boolean) {
        if (isPromoteDenied()) return
        val session = attachedSession ?: attachSharedSession()
        if (session == null) {
            if (force) promoteWithFallback(getString(R.string.media_brand_name), force)
            return
        }
        onUpdateNotification(session, true)
        if (isPlaybackOngoing()) return
        val player = session.player
        val shouldPromote = force || player.playWhenReady ||
            player.playbackState == Player.STATE_BUFFERING ||
            player.playbackState == Player.STATE_READY
        if (!shouldPromote) return
        promoteWithFallback(titleFor(player), force)
        log.audio("playback_service_fg_fallback", "force=$force state=${player.playbackState}")
    }

    /**
     * Posts the service's own notification with the given title as the foreground notification.
     * Success resets the denial state; a refusal starts the backoff; other failures are only
     * logged.
     */
    private fun promoteWithFallback(title: String, bypassThrottle: Boolean = false) {
        val now = System.currentTimeMillis()
        if (isPromoteDenied()) return
        // For example, an attempt at t=5000 after one at t=4400 is 600 ms apart, under 1000, so it
        // is skipped unless bypassThrottle is set.
        if (!bypassThrottle && now - lastPromoteAttemptMs < PROMOTE_MIN_INTERVAL_MS) return
        lastPromoteAttemptMs = now
        val error = runCatching {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildFallbackNotification(title),
                foregroundType(),
            )
        }.exceptionOrNull()
        if (error == null) {
            promoteDeniedUntilMs = 0L
            loggedPromoteDenied = false
            log.audio("playback_service_fg_promoted", "title=$title")
        }
        if (error != null) {
            if (isFgStartNotAllowed(error)) {
                notePromoteDenied("fallback ${error.javaClass.simpleName}: ${error.message.orEmpty()}")
            } else {
                log.warn(
                    AppLogger.Area.AUDIO,
                    "playback_service_fg_fallback_failed",
                    "${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                )
            }
        }
    }

    /**
     * A deadline of 0 means not denied, because the current time is always past it.
     */
    private fun isPromoteDenied(): Boolean = System.currentTimeMillis() < promoteDeniedUntilMs

    private fun notePromoteDenied(detail: String) {
        // Each refusal pushes the deadline to now plus 5 s, so repeated refusals extend it. A
        // refusal at t=10000 blocks attempts until t=15000.
        val until = System.currentTimeMillis() + PROMOTE_DENY_BACKOFF_MS
        promoteDeniedUntilMs = until
        if (!loggedPromoteDenied) {
            loggedPromoteDenied = true
            log.warn(
                AppLogger.Area.AUDIO,
                "playback_service_fg_not_allowed",
                "$detail backoffMs=$PROMOTE_DENY_BACKOFF_MS",
            )
        }
    }

    /**
     * Falls back to the brand name when the current item has no title.
     */
    private fun titleFor(player: Player): String =
        player.mediaMetadata.title?.toString() ?: getString(R.string.media_brand_name)

    private fun buildFallbackNotification(title: String): Notification {
        ensureMediaNotificationChannel()
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds; a
        // mutability flag is required from API 31.
        val content = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and alert-once, on a low-importance channel, so reposting it on every start
        // command stays silent.
        return NotificationCompat.Builder(this, MEDIA_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(getString(R.string.media_artist_guide))
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(content)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun ensureMediaNotificationChannel() {
        // Returns early when the channel already exists, so calling it before every notification
        // only costs a lookup.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(MEDIA_CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                MEDIA_CHANNEL_ID,
                getString(R.string.media_brand_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    /**
     * Declares the media playback type on API 29+, where startForeground accepts a type; 0 is
     * passed below that.
     */
    private fun foregroundType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else {
            0
        }

    companion object {
        /**
         * Shared by the fallback notification and the Media3 provider, so each replaces the other
         * instead of stacking.
         */
        const val NOTIFICATION_ID = 1101
        const val ACTION_START = "com.lanvotia.anyaudioguide.action.START_PLAYBACK"
        const val ACTION_STOP = "com.lanvotia.anyaudioguide.action.STOP_PLAYBACK"

        private const val MEDIA_CHANNEL_ID = "default_channel_id"

        /** Minimum interval between fallback promotion attempts. */
        private const val PROMOTE_MIN_INTERVAL_MS = 1_000L

        /**
         * Dopo che il sistema ha vietato il foreground, per 5s non si riprova la promozione.
         */
        private const val PROMOTE_DENY_BACKOFF_MS = 5_000L

        /**
         * Throttle della frequenza delle `onUpdateNotification`.
         */
        private const val NOTIF_MIN_INTERVAL_MS = 750L

        /**
         * Detects a refused foreground service start:
         *  - On API 31+ by the class ForegroundServiceStartNotAllowedException.
         *  - Otherwise by a class name containing "ForegroundServiceStartNotAllowed"
         *    anywhere in the cause chain.
         */
        fun isFgStartNotAllowed(error: Throwable): Boolean {
            // On API 31+ the type check catches the exception directly. The loop below repeats the
            // check for each wrapped cause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                error is ForegroundServiceStartNotAllowedException
            ) {
                return true
            }
            // The exception can be wrapped: walk the causes.
            var cur: Throwable? = error
            while (cur != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    cur is ForegroundServiceStartNotAllowedException
                ) {
                    return true
                }
                val name = cur.javaClass.name
                // Below API 31 the class cannot be referenced, so the name match is the only test
                // there.
                if (name.contains("ForegroundServiceStartNotAllowed")) return true
                cur = cur.cause
            }
            return false
        }

        /**
         * Sends START through the foreground-service path. Exceptions other than a refused
         * foreground start are rethrown, and the plain-start fallback ignores its own failure.
         */
        fun start(context: Context) {
            val intent = Intent(context, GuidePlaybackService::class.java).apply {
                action = ACTION_START
            }
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: Exception) {
                if (!isFgStartNotAllowed(error)) throw error
                // Foreground start refused: fall back to a plain service start.
                runCatching { context.startService(intent) }
            }
        }

        /**
         * Richiede l'arresto della playback foreground service + notifica contestuale.
         */
        fun requestStop(context: Context) {
            // Sends STOP with a plain start; onStartCommand still calls startForeground before
            // stopping.
            val intent = Intent(context, GuidePlaybackService::class.java).apply {
                action = ACTION_STOP
            }
            try {
                context.startService(intent)
            } catch (error: IllegalStateException) {
                // Plain start refused: retry via the foreground-service start path so STOP is processed.
                runCatching { ContextCompat.startForegroundService(context, intent) }
            }
        }
    }
}
