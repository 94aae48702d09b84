/*
 * Hosts the app's Compose root and turns each launching or re-delivered intent into requests held
 * by injected deep-link, invite, notification and auth holders. Both onCreate and onNewIntent run
 * the same handlers in the same order. Engage and record-start intents act only after a one-time
 * notification nonce is consumed. Start and stop attach the activity and claim or release media
 * buttons. Key dispatch sends headset media keys to the recording controller before normal
 * handling.
 */
package com.lanvotia.anyaudioguide

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.audio.ForegroundActivityHolder
import com.lanvotia.anyaudioguide.audio.HeadsetRecordController
import com.lanvotia.anyaudioguide.audio.InlineAudioPlayer
import com.lanvotia.anyaudioguide.audio.SpotifyAuthBridge
import com.lanvotia.anyaudioguide.data.auth.AcquisitionStore
import com.lanvotia.anyaudioguide.data.auth.AuthDeepLink
import com.lanvotia.anyaudioguide.data.engage.EngageRequest
import com.lanvotia.anyaudioguide.data.engage.GuideNotificationActions
import com.lanvotia.anyaudioguide.data.engage.TourEngageDeepLink
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.notifications.HandsFreeKeepAlive
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.ProvideAppUiScale
import com.lanvotia.anyaudioguide.ui.theme.rememberAutoUiScale
import com.spotify.sdk.android.auth.AuthorizationClient
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    companion object {
        /** Delay after resume before a still-pending Apple sign-in wait is cancelled. */
        const val APPLE_RESUME_GRACE_MS = 5_000L
    }

    @Inject lateinit var authDeepLink: AuthDeepLink

    @Inject lateinit var acquisitionStore: AcquisitionStore

    @Inject lateinit var joinInviteDeepLink: JoinInviteDeepLink

    @Inject lateinit var tourEngageDeepLink: TourEngageDeepLink

    @Inject lateinit var headsetController: HeadsetRecordController

    @Inject lateinit var foregroundActivity: ForegroundActivityHolder

    @Inject lateinit var appSettings: AppSettingsRepository

    @Inject lateinit var inlineAudioPlayer: InlineAudioPlayer

    @Inject lateinit var handsFreeKeepAlive: HandsFreeKeepAlive

    @Inject lateinit var spotifyAuth: SpotifyAuthBridge

    @Inject lateinit var guideNotificationActions: GuideNotificationActions

    @Inject lateinit var log: AppLogger

    /**
     * Registered as a property initializer so the launcher exists before the activity is started;
     * the result is passed straight to the Spotify bridge.
     */
    private val spotifyLoginLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            spotifyAuth.onActivityResult(result.resultCode, result.data)
        }

    /**
     * Holds the pending Apple grace-period job so each resume can cancel the previous one before
     * deciding whether to start another.
     */
    private var appleCancelJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bridge gets a lambda that launches the login intent through the registered launcher;
        // onDestroy unbinds it.
        spotifyAuth.bind { request ->
            spotifyLoginLauncher.launch(
                AuthorizationClient.createLoginActivityIntent(this, request),
            )
        }
        // The intent's data URI is offered to every holder; each handler decides for itself
        // whether the intent applies to it.
        acquisitionStore.offerUri(intent?.data)
        handleJoinIntent(intent)
        handleEngageIntent(intent)
        handleGuideNotificationIntent(intent)
        handleAuthIntent(intent)
        val barArgb = BrandColors.systemBar.toArgb()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(barArgb),
            navigationBarStyle = SystemBarStyle.dark(barArgb),
        )
        setContent {
            // Null until the settings flow emits, and also when no scale is stored; either way the
            // automatic scale is used.
            val settingsUi by appSettings.uiScaleChoice.collectAsStateWithLifecycle(initialValue = null)
            val uiScale = settingsUi ?: rememberAutoUiScale()
            Box(
                modifier = Modifier.semantics { testTagsAsResourceId = true },
                contentAlignment = Alignment.TopStart,
            ) {
                ProvideAppUiScale(scale = uiScale) {
                    AnyAudioAppRoot()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this delivery rather than
        // the launching one.
        setIntent(intent)
        acquisitionStore.offerUri(intent.data)
        handleJoinIntent(intent)
        handleEngageIntent(intent)
        handleGuideNotificationIntent(intent)
        handleAuthIntent(intent)
    }

    private fun handleAuthIntent(intent: Intent?) {
        val uri = intent?.data
        // The URI is offered even when null; the log line is written only for URIs whose host is
        // "auth", ignoring case, and it is redacted first.
        authDeepLink.offerFromUri(uri)
        if (uri == null) return
        if (uri.host?.equals("auth", ignoreCase = true) != true) return
        log.ui("auth_deeplink", "uri=${AuthDeepLink.redactForLog(uri)}")
    }

    private fun handleJoinIntent(intent: Intent?) {
        val uri = intent?.data
        joinInviteDeepLink.offerFromUri(uri)
        if (uri != null) {
            // Logs after offering, so pending shows the code as it stands once this URI is
            // handled.
            log.ui("join_deeplink", "uri=$uri pending=${joinInviteDeepLink.pendingCode.value}")
        }
    }

    private fun handleEngageIntent(intent: Intent?) {
        intent ?: return
        // Three gates in order: the internal flag, a non-blank kind, then the nonce. An intent
        // without a kind returns before its nonce is consumed.
        if (!intent.getBooleanExtra("com.lanvotia.anyaudioguide.ENGAGE_INTERNAL", false)) return
        val kind = intent.getStringExtra("engage_kind")?.trim().orEmpty()
        if (kind.isEmpty()) return
        val nonce = intent.getStringExtra("com.lanvotia.anyaudioguide.ENGAGE_NONCE")
        if (!tourEngageDeepLink.consumeNotificationNonce(nonce)) {
            log.warn(
                AppLogger.Area.UI,
                "engage_internal_rejected",
                "missing or invalid notification nonce",
            )
            return
        }
        val stopId =
            intent.getLongExtra("engage_stop_id", -1L).takeIf { it >= 0L }
        tourEngageDeepLink.offer(
            EngageRequest(
                kind = kind,
                stopId = stopId,
                stopName = intent.getStringExtra("engage_stop_name"),
                distanceLabel = intent.getStringExtra("engage_distance_label"),
            ),
        )
        log.ui("engage_internal", "kind=$kind stopId=$stopId")
    }

    private fun handleGuideNotificationIntent(intent: Intent?) {
        // A close request wins over an open request in the same intent and returns at once.
        if (intent?.getBooleanExtra("com.lanvotia.anyaudioguide.CLOSE_GUIDE", false) == true) {
            guideNotificationActions.offerCloseToTours()
            log.ui("guide_notification_close", "to_tours")
            return
        }
        if (intent == null ||
            !intent.getBooleanExtra("com.lanvotia.anyaudioguide.OPEN_GUIDE", false)
        ) {
            return
        }
        val tripId =
            intent.getLongExtra("com.lanvotia.anyaudioguide.TRIP_ID", -1L).takeIf { it > 0L }
        // Recording starts only for an intent that carries the app's own notification nonce.
        val startRecord = intent.getBooleanExtra("com.lanvotia.anyaudioguide.START_RECORD", false) &&
            tourEngageDeepLink.consumeNotificationNonce(intent.getStringExtra("com.lanvotia.anyaudioguide.ENGAGE_NONCE"))
        // Because && short-circuits, the nonce is consumed only when START_RECORD is set. A second
        // delivery with the same nonce opens the guide without recording.
        guideNotificationActions.offer(tripId = tripId, startRecord = startRecord)
        log.ui("guide_notification_intent", "tripId=$tripId startRecord=$startRecord")
    }

    override fun onStart() {
        super.onStart()
        // Paired with detach in onStop, so the holder references this activity only while it is
        // started.
        foregroundActivity.attach(this)
        inlineAudioPlayer.claimMediaButtons()
    }

    override fun onResume() {
        super.onResume()
        // Cancelled first so repeated resumes never leave two timers running. If no Apple wait is
        // active, none is started.
        appleCancelJob?.cancel()
        if (!authDeepLink.hasActiveAppleWait()) return
        appleCancelJob =
            lifecycleScope.launch {
                // For example, returning from the browser without a callback leaves the wait
                // active; after 5,000 ms it is cancelled. A callback that arrives within that time
                // ends the wait, and the check below then does nothing.
                delay(APPLE_RESUME_GRACE_MS)
                if (authDeepLink.hasActiveAppleWait()) {
                    authDeepLink.cancelAppleWait()
                    log.ui("auth_apple_cancel", "resume_no_callback")
                }
            }
    }

    override fun onStop() {
        foregroundActivity.detach(this)
        // The media-button claim is kept while audio plays or hands-free is active, so headset
        // buttons still work after the activity stops.
        val playerAlive = inlineAudioPlayer.state.value.isPlaying || handsFreeKeepAlive.isActive()
        if (!playerAlive) {
            inlineAudioPlayer.releaseMediaButtonClaim()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Unbinding clears the launcher lambda before the activity goes away.
        spotifyAuth.unbind()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are examined; every key-up goes to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (HeadsetRecordController.isMediaButton(event.keyCode)) {
                log.audio(
                    "headset_activity_key",
                    "keyCode=${event.keyCode} name=${KeyEvent.keyCodeToString(event.keyCode)}",
                )
                headsetController.onMediaButtonPressed(
                    "activity_${event.keyCode}",
                )
                // Returning true consumes the press, so the default handling never sees it.
                return true
            }
            val name = KeyEvent.keyCodeToString(event.keyCode)
            // Other keys whose names contain MEDIA or HEADSET are only logged and then passed on
            // unchanged.
            if (name.contains("MEDIA", ignoreCase = true) ||
                name.contains("HEADSET", ignoreCase = true)
            ) {
                log.audio("headset_key_unhandled", "keyCode=${event.keyCode} name=$name")
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
