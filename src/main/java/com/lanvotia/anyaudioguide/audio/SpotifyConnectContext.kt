package com.lanvotia.anyaudioguide.audio

import android.app.Activity
import android.content.Context

/**
 * Picks the context used for connecting to Spotify: the [Activity] when present,
 * otherwise the application context.
 */
internal object SpotifyConnectContext {
    fun resolve(activity: Activity?, appContext: Context): Context = activity ?: appContext

    /**
     * Matches resolve: true exactly when an activity would be chosen over the application context.
     */
    fun usesActivity(activityPresent: Boolean): Boolean = activityPresent
}
