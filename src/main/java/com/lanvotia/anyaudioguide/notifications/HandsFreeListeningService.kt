/*
 * Runs a foreground service whose notification shows either guide-session controls or a plain
 * hands-free status, promoted with microphone and/or location service types. Callers use start or
 * requestStop in the companion, which pack flags into intent extras. onStartCommand reads the
 * flags back, drops types whose runtime permission is missing, builds the notification through
 * GuideNotifier and promotes the service through applyForeground. HandsFreeKeepAlive follows the
 * lifecycle: it is attached on create and after a successful promotion, detached on destroy, and
 * told whether each start promoted. Every start path returns START_NOT_STICKY, so the system does
 * not recreate the service after killing it.
 */
package com.lanvotia.anyaudioguide.notifications

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Ongoing foreground service for guide listening and/or in-app hands-free commands.
 *
 * The microphone and location foreground-service types are requested explicitly, and only
 * for the runtime permissions that are granted.
 */
@AndroidEntryPoint
class HandsFreeListeningService : Hilt_HandsFreeListeningService() {
    @Inject lateinit var guideNotifier: GuideNotifier
    @Inject lateinit var handsFreeKeepAlive: HandsFreeKeepAlive
    @Inject lateinit var log: AppLogger

    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        handsFreeKeepAlive.attachRunningService(this)
    }

    override fun onDestroy() {
        handsFreeKeepAlive.detachRunningService(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val status = intent?.getStringExtra(EXTRA_STATUS)?.takeIf { it.isNotBlank() }
            ?: getString(R.string.notify_hands_free_listening)
        // A missing extra reads as -1, and any id of zero or below becomes null.
        val tripId = intent?.getLongExtra(EXTRA_TRIP_ID, -1L)?.takeIf { it > 0 }
        val guideControls = intent?.getBooleanExtra(EXTRA_GUIDE_CONTROLS, false) ?: false
        val handsFree = intent?.getBooleanExtra(EXTRA_HANDS_FREE, true) ?: true
        val recording = intent?.getBooleanExtra(EXTRA_RECORDING, false) ?: false
        val gpsFollowing = intent?.getBooleanExtra(EXTRA_GPS_FOLLOWING, false) ?: false
        // A present intent without this extra asks for the microphone, but a null intent asks for
        // nothing, so it ends in the no-types branch below.
        var wantMic = intent?.getBooleanExtra(EXTRA_MICROPHONE, true) ?: false
        var wantLoc = intent?.getBooleanExtra(EXTRA_LOCATION, false) ?: false

        // Drop requested types whose runtime permission is missing.
        if (wantMic && !hasRecordAudioPermission(this)) wantMic = false
        // Permissions are checked here in the service, so a grant revoked after start was called
        // still drops the type.
        if (wantLoc && !hasLocationPermission(this)) wantLoc = false
        // The notification is built before the type check, so it is also built on paths that stop
        // without promoting.
        val notification =
            if (guideControls) {
                guideNotifier.buildGuideSessionNotification(
                    status = status,
                    tripId = tripId,
                    handsFree = handsFree,
                    recording = recording,
                    // GPS line only when we have location FGS types; otherwise drop the line so
                    // the notification never lies.
                    gpsFollowing = gpsFollowing && wantLoc,
                )
            } else {
                // This variant uses only status and trip id; the handsFree, recording and GPS
                // flags affect only the guide-session notification.
                guideNotifier.buildHandsFreeNotification(status, tripId)
            }
        // Example: requestStop with its default false flags arrives here with no types, so it logs
        // a skip, reports a failed promotion and stops without entering the foreground.
        if (!wantMic && !wantLoc) {
            log.warn(
                AppLogger.Area.AUDIO,
                "hands_free_fgs_skip",
                "reason=no_types action=${intent?.action}",
            )
            handsFreeKeepAlive.notePromoteFailed()
            // stopSelf(startId) stops the service only if no newer start request has arrived since
            // this one.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The mask can still be 0 when a type is permitted but its API level does not define it,
        // for example microphone alone below API 30; that 0 is passed on unchanged.
        val numericTypes = typeMask(wantMic, wantLoc)
        val ok = applyForeground(notification, numericTypes)
        // applyForeground already logged the exception; this second warning records which types
        // were tried.
        if (!ok) {
            log.warn(
                AppLogger.Area.AUDIO,
                "hands_free_fgs_denied",
                "mic=$wantMic loc=$wantLoc",
            )
            handsFreeKeepAlive.notePromoteFailed()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Attached again here after a successful promotion, in addition to the call in onCreate.
        handsFreeKeepAlive.attachRunningService(this)
        handsFreeKeepAlive.notePromoteSucceeded()
        // A stop also arrives via startForegroundService, so the service is promoted first and
        // only then leaves the foreground. REMOVE takes the notification down with the service.
        if (intent?.action == ACTION_STOP) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A normal start leaves the service in the foreground; only the stop action or a skipped
        // or failed promotion stops it in this method.
        return START_NOT_STICKY
    }

    /**
     * Turns any exception thrown by startForeground into false plus a log line, so onStartCommand
     * can stop cleanly instead of crashing.
     */
    fun applyForeground(notification: Notification, types: Int): Boolean =
        runCatching {
            // 1005 is the notification id for every promotion, so each start replaces the same
            // notification.
            ServiceCompat.startForeground(
                this,
                1005,
                notification,
                types,
            )
        }.onFailure { t ->
            log.warn(
                AppLogger.Area.AUDIO,
                "hands_free_fgs_denied",
                "${t.javaClass.simpleName}: ${t.message.orEmpty()}",
            )
        }.isSuccess

    companion object {
        /**
         * These keys are shared by start, requestStop and onStartCommand; a key renamed on one
         * side only falls back to the default read there.
         */
        const val EXTRA_STATUS = "status"
        const val EXTRA_TRIP_ID = "trip_id"
        const val EXTRA_GUIDE_CONTROLS = "guide_controls"
        const val EXTRA_HANDS_FREE = "hands_free"
        const val EXTRA_RECORDING = "recording"
        const val EXTRA_MICROPHONE = "microphone"
        const val EXTRA_LOCATION = "location"
        const val EXTRA_GPS_FOLLOWING = "gps_following"
        const val ACTION_STOP = "com.lanvotia.anyaudioguide.action.STOP_HANDS_FREE"

        /** Foreground-service type mask for the requested types, limited to the API levels that define them. */
        fun typeMask(
            microphone: Boolean,
            location: Boolean,
        ): Int {
            var mask = 0
            // Example: microphone and location on API 34 give MICROPHONE or LOCATION. Microphone
            // alone below API 30 gives 0.
            if (microphone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mask = mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            }
            // Location needs API 29, one level below the microphone type's API 30.
            if (location && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mask = mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            return mask
        }

        /**
         * Any result other than PERMISSION_GRANTED counts as missing.
         */
        fun hasRecordAudioPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED

        fun hasLocationPermission(context: Context): Boolean {
            val fine = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // Either grant is enough; fine and coarse are not told apart.
            return fine || coarse
        }

        /**
         * Starts the service as a foreground service. Requested microphone/location types whose
         * runtime permission is not granted are dropped; with no type left the service stops.
         */
        fun start(
            context: Context,
            status: String,
            tripId: Long? = null,
            guideControls: Boolean = false,
            handsFree: Boolean = true,
            recording: Boolean = false,
            microphone: Boolean = true,
            location: Boolean = false,
            gpsFollowing: Boolean = false,
        ) {
            val intent = Intent(context, HandsFreeListeningService::class.java).apply {
                putExtra(EXTRA_STATUS, status)
                // A null or non-positive trip id is left out, so the reader gets its -1 default.
                if (tripId != null && tripId > 0) putExtra(EXTRA_TRIP_ID, tripId)
                putExtra(EXTRA_GUIDE_CONTROLS, guideControls)
                putExtra(EXTRA_HANDS_FREE, handsFree)
                putExtra(EXTRA_RECORDING, recording)
                putExtra(EXTRA_MICROPHONE, microphone)
                putExtra(EXTRA_LOCATION, location)
                putExtra(EXTRA_GPS_FOLLOWING, gpsFollowing)
            }
            // On API 26 and above the started service must promote itself promptly; older versions
            // get a plain startService.
            ContextCompat.startForegroundService(context, intent)
        }

        /** Sends [ACTION_STOP] so the service leaves the foreground and stops itself. */
        fun requestStop(
            context: Context,
            microphone: Boolean = false,
            location: Boolean = false,
        ) {
            // Only the type flags are set, so the other extras take onStartCommand's defaults: the
            // default status string, no trip id and the hands-free notification.
            val intent = Intent(context, HandsFreeListeningService::class.java).apply {
                action = ACTION_STOP
                putExtra(EXTRA_MICROPHONE, microphone)
                putExtra(EXTRA_LOCATION, location)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
