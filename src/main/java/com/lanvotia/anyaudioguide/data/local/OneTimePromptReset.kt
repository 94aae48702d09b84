/*
 * Resets prompt state held in four separate stores through one call, so callers need not know
 * where each flag lives. resetAll clears them in a fixed order: app settings, update snoozes, the
 * biometric enrollment opt-out, then profile gates.
 */
package com.lanvotia.anyaudioguide.data.local

import com.lanvotia.anyaudioguide.data.auth.BiometricLoginManager
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.update.AppUpdateStore

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Clears **all** one-shot consent / snooze / opt-out flags so every “first time” in-app
 * prompt can fire again.
 */
@Singleton
class OneTimePromptReset @Inject constructor(
    private val appSettings: AppSettingsRepository,
    private val appUpdateStore: AppUpdateStore,
    private val biometricLogin: BiometricLoginManager,
    private val profileRepository: ProfileRepository,
) {
    /**
     * An exception from any step stops the remaining steps, so the stores after the failing one
     * keep their flags.
     */
    suspend fun resetAll() {
        appSettings.resetOneTimePrompts()
        appUpdateStore.clearSnoozes()
        biometricLogin.clearOptedOutOfEnrollOffer()
        profileRepository.clearAetherInAppGates()
    }
}
