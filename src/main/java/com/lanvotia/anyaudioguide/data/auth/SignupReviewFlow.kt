/*
 * Exposes the signup-review status as a Flow<String> by collecting the source preferences flow
 * through a SignupReviewCollector.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * DataStore preferences flow adapter for the [AuthRepository.KEY_SIGNUP_REVIEW] status.
 */
class SignupReviewFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a separate collection of the source, and it runs in the
        // caller's coroutine.
        source.collect(SignupReviewCollector(collector))
    }
}
