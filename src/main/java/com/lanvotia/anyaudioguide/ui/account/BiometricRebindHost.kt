/*
 * Drives two biometric prompts from the view model's pending state, one for the email unlock and
 * one for the rebind. Each LaunchedEffect restarts when its pending value changes and does nothing
 * while that value is null. Each failure path, whether no FragmentActivity, no cipher, or the
 * prompt's error callback, clears the pending state with clearEnrollment = true and calls onDone.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.review.findActivity
import com.lanvotia.anyaudioguide.ui.security.showBiometricCryptoPrompt
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel

/**
 * Stored biometric credentials follow a password or email change: unlocks the old ones when the
 * email changed, then stores the new ones under a fresh cipher. A cancelled prompt turns
 * biometric sign-in off. [onDone] runs when the chain ends.
 */
@Composable
internal fun BiometricRebindHost(viewModel: AccountViewModel, onDone: () -> Unit) {
    val activity = LocalContext.current.findActivity() as? FragmentActivity
    val rebind by viewModel.pendingBiometricRebind.collectAsStateWithLifecycle()
    val emailUnlock by viewModel.pendingBiometricEmailUnlock.collectAsStateWithLifecycle()
    // Strings are read here because stringResource works only during composition, not inside the
    // effect's coroutine.
    val title = stringResource(R.string.account_biometric_rebind_title)
    val subtitle = stringResource(R.string.account_biometric_rebind_subtitle)
    val cancel = stringResource(R.string.profile_cancel)
    LaunchedEffect(emailUnlock) {
        if (emailUnlock == null) return@LaunchedEffect
        val cipher = viewModel.prepareBiometricDecryptCipher()
        if (activity == null || cipher == null) {
            viewModel.clearPendingBiometricEmailUnlock(clearEnrollment = true)
            onDone()
            return@LaunchedEffect
        }
        // On success the prompt's result goes to completeBiometricEmailUnlock and onDone is not
        // called; only the error callback ends this branch.
        showBiometricCryptoPrompt(activity, cipher, title, subtitle, cancel, { viewModel.completeBiometricEmailUnlock(it) }) { _, _ ->
            viewModel.clearPendingBiometricEmailUnlock(clearEnrollment = true)
            onDone()
        }
    }
    LaunchedEffect(rebind) {
        if (rebind == null) return@LaunchedEffect
        val cipher = viewModel.prepareBiometricRebindCipher()
        if (activity == null || cipher == null) {
            viewModel.clearPendingBiometricRebind(clearEnrollment = true)
            onDone()
            return@LaunchedEffect
        }
        // Here success both stores the result and calls onDone, ending the chain.
        showBiometricCryptoPrompt(activity, cipher, title, subtitle, cancel, {
            viewModel.completeBiometricRebind(it)
            onDone()
        }) { _, _ ->
            viewModel.clearPendingBiometricRebind(clearEnrollment = true)
            onDone()
        }
    }
}
