/*
 * Wraps a cipher the caller has already prepared in a CryptoObject and runs a strong-biometric
 * prompt, with callbacks on the main thread. Success hands back the authorized cipher, and an
 * error hands back its code and message.
 */
@file:JvmName("BiometricCryptoPromptKt")

package com.lanvotia.anyaudioguide.ui.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher

/**
 * Shows a CryptoObject BiometricPrompt for the given cipher. [onSucceeded] receives the cipher
 * authorized for this single operation.
 */
fun showBiometricCryptoPrompt(
    activity: FragmentActivity,
    cipher: Cipher,
    title: String,
    subtitle: String,
    negativeButton: String,
    onSucceeded: (Cipher) -> Unit,
    onError: ((Int, CharSequence) -> Unit)? = null,
) {
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // If the result carries no cipher, the success is dropped and neither callback
                // runs.
                val authorized = result.cryptoObject?.cipher
                if (authorized != null) {
                    onSucceeded(authorized)
                }
            }

            // Tapping the negative button also arrives here as an error. Failed attempts aren't
            // overridden, so the prompt stays open for another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError?.invoke(errorCode, errString)
            }
        },
    )
    // The negative button text is required because device credentials aren't allowed, and
    // BIOMETRIC_STRONG is needed for a CryptoObject.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setNegativeButtonText(negativeButton)
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build()
    prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
}
