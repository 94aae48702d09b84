package com.lanvotia.anyaudioguide.analytics

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Links Crashlytics reports to the account id; a missing or non-positive id
 * clears the user id.
 */
object CrashlyticsUser {
    private const val TAG = "AnyAudioGuide"

    fun setAccountId(accountId: Long?) {
        // Null, zero and negative ids become an empty string, which clears the user id; 42 becomes
        // "42".
        val id = accountId?.takeIf { it > 0 }?.toString().orEmpty()
        FirebaseCrashlytics.getInstance().setUserId(id)
        Log.i(TAG, "firebase_crashlytics_user_id=${if (id.isEmpty()) "cleared" else "set"}")
    }
}
