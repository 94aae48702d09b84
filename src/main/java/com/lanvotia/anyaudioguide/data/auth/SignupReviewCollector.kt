/*
 * Turns each preferences snapshot into one signup-review string for the downstream collector, so
 * consumers never see null or blank.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector adapter that normalizes blank signup-review values to `"none"`.
 */
class SignupReviewCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key, "" or "   " all become "none", while " pending " is trimmed to "pending".
        downstream.emit(value[AuthRepository.KEY_SIGNUP_REVIEW]?.trim().orEmpty().ifBlank { "none" })
    }
}
