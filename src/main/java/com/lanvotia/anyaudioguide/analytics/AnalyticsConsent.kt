/*
 * Decides whether Firebase Analytics may collect and applies that decision to the Firebase
 * instance, logging each switch.
 */
package com.lanvotia.anyaudioguide.analytics

import android.content.Context
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics requires an explicit opt-in from a signed-in user.
 */
object AnalyticsConsent {
    private const val TAG = "AnyAudioGuide"

    /**
     * True only when both hold, so a signed-out user is never collected even with the opt-in set.
     */
    fun shouldCollect(signedIn: Boolean, analyticsOptIn: Boolean): Boolean =
        signedIn && analyticsOptIn

    fun setCollectionEnabled(context: Context, enabled: Boolean) {
        FirebaseAnalytics.getInstance(context.applicationContext)
            .setAnalyticsCollectionEnabled(enabled)
        Log.i(TAG, "firebase_analytics_collection=${if (enabled) "enabled" else "disabled"}")
    }
}
