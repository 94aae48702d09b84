package com.lanvotia.anyaudioguide.data.realtime

/**
 * Pure rules for guide location sharing transitions (no Android dependencies).
 */
object TourLocationShareRules {
    /**
     * Whether the user's share preference should be written to settings when position
     * publishing stops. Session pause must not overwrite explicit opt-in.
     */
    fun persistShareOff(reason: ShareOffReason): Boolean =
        when (reason) {
            ShareOffReason.Explicit -> true
            // A pause keeps the stored preference, so sharing can resume with the tour.
            ShareOffReason.SessionPause -> false
            ShareOffReason.NoPermission -> true
        }

    /**
     * Both must hold: an enabled preference publishes nothing while the session disallows GPS.
     */
    fun shouldPublish(
        sharingEnabled: Boolean,
        sessionAllowsGps: Boolean,
    ): Boolean = sharingEnabled && sessionAllowsGps

    /**
     * Why position publishing stopped.
     */
    enum class ShareOffReason {
        /** User turned sharing off. */
        Explicit,

        /** User paused the tour; the preference stays on. */
        SessionPause,

        /** Location permission missing or revoked. */
        NoPermission,
    }
}
