/*
 * Refreshes a ProfileHubViewModel: it stores a fresh bearer token, fetches the profile and passes
 * it to applyMe, then fetches the allowance. When consumeAetherInAppGate returns a key for that
 * allowance, the key picks a localized message that is posted to _message. A failed profile step
 * clears loading and sets an error only when showLoading was requested.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/** Reloads the profile and, once it loaded, the allowance gate message. */
internal suspend fun ProfileHubViewModel.refreshBody(showLoading: Boolean) {
    if (showLoading) {
        _state.update { it.copy(loading = true, error = null) }
    }
    runCatching {
        // The token is stored before fetchMe runs, so it stays in _bearerToken even if fetchMe
        // then throws.
        _bearerToken.value = authRepository.bearerAccessToken()
        profileRepository.fetchMe()
    }
        .onSuccess {
            applyMe(it)
            runCatching { profileRepository.fetchAllowance() }
                .onSuccess { allowance ->
                    val consumed = profileRepository.consumeAetherInAppGate(allowance)
                    if (consumed != null) {
                        // Any key other than the five listed gets the lock message, filled in with
                        // allowance.resets_in_days.
                        _message.value = when (consumed) {
                            "purchased_start" -> appContext.getString(R.string.allowance_gate_purchased_start)
                            "50" -> appContext.getString(R.string.allowance_gate_50)
                            "75" -> appContext.getString(R.string.allowance_gate_75)
                            "90" -> appContext.getString(R.string.allowance_gate_90)
                            "99" -> appContext.getString(R.string.allowance_gate_99)
                            else ->
                                appContext.getString(
                                    R.string.allowance_gate_lock,
                                    allowance.resets_in_days,
                                )
                        }
                    }
                }
        }
        .onFailure { e ->
            if (e is CancellationException) throw e
            // With showLoading false, a failure leaves state unchanged. Otherwise the error text
            // is the exception's message, or the generic could-not-load string when that message
            // is null.
            if (showLoading) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = (e as? ApiException)?.message
                            ?: e.message
                            ?: appContext.getString(R.string.profile_msg_could_not_load),
                    )
                }
            }
        }
}
