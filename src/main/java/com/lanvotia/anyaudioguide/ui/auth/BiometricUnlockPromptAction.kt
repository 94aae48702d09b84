/*
 * Wraps the biometric unlock request as a no-argument function object, so it can be passed
 * wherever a plain callback is expected.
 */
package com.lanvotia.anyaudioguide.ui.auth

import androidx.fragment.app.FragmentActivity
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel

internal class BiometricUnlockPromptAction(
    private val activity: FragmentActivity,
    private val viewModel: AuthViewModel,
    private val biometricPromptTitle: String,
    private val biometricPromptSubtitle: String,
    private val biometricCancelLabel: String,
) : () -> Unit {
    /**
     * Each call passes the captured activity, view model and three labels unchanged to
     * showBiometricUnlockPrompt.
     */
    override fun invoke() {
        showBiometricUnlockPrompt(
            activity,
            viewModel,
            biometricPromptTitle,
            biometricPromptSubtitle,
            biometricCancelLabel,
        )
    }
}
