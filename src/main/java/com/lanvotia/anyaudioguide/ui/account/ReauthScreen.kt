/*
 * Builds the re-authentication screen that appears before a sensitive account change, plus two
 * plain helpers for its password and Google paths. ReauthScreen collects busy, error, message and
 * the flags for each sign-in method from AccountViewModel, and it recomposes as they change. Every
 * button is disabled while busy is true. A typed password goes through submitReauth, which catches
 * a blank field before anything reaches the view model. Each other method needs the hosting
 * activity and passes onContinue to the view model as its success callback. Errors and messages
 * are shown once as snackbars and then cleared.
 */
package com.lanvotia.anyaudioguide.ui.account

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.review.findActivity
import com.lanvotia.anyaudioguide.ui.security.showBiometricCryptoPrompt
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import com.lanvotia.anyaudioguide.viewmodel.ReauthReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Password confirmation: a blank password shows [errEnterPassword], else the view model checks it. */
internal fun submitReauth(
    scope: CoroutineScope,
    viewModel: AccountViewModel,
    onReauthed: () -> Unit,
    attemptedDelegate: MutableState<Boolean>,
    passwordDelegate: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    errEnterPassword: String,
) {
    // Set before the blank check so the field's isError, which reads attempted, turns on even when
    // this submit is rejected.
    attemptedDelegate.value = true
    if (passwordDelegate.value.isBlank()) {
        // showSnackbar suspends until the snackbar goes away, so it runs in the passed scope and
        // this function returns at once.
        scope.launch { snackbarHostState.showSnackbar(errEnterPassword) }
        return
    }
    // onReauthed is handed to the view model rather than called here, so whether and when it runs
    // is decided inside reauth.
    viewModel.reauth(passwordDelegate.value, onReauthed)
}

/** Google confirmation through the hosting activity. */
internal fun showGoogleReauth(context: Context, viewModel: AccountViewModel, onReauthed: () -> Unit) {
    // With no activity behind the context, the tap does nothing and no Google request starts.
    val activity = context.findActivity() ?: return
    viewModel.reauthWithGoogle(activity, onReauthed)
}

/**
 * Confirms the user's identity before a sensitive change: password, or a linked Google / Apple /
 * Facebook / Microsoft sign-in, a passkey or biometric sign-in. [onContinue] runs once the view
 * model holds a reauth token.
 */
@Composable
fun ReauthScreen(
    reason: ReauthReason,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val attempted = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val biometricEnabled by viewModel.biometricLoginEnabled.collectAsStateWithLifecycle()
    val passkeyEnrolled by viewModel.passkeyEnrolled.collectAsStateWithLifecycle()
    val googleLinked by viewModel.googleLinked.collectAsStateWithLifecycle()
    val appleLinked by viewModel.appleLinked.collectAsStateWithLifecycle()
    val facebookLinked by viewModel.facebookLinked.collectAsStateWithLifecycle()
    val microsoftLinked by viewModel.microsoftLinked.collectAsStateWithLifecycle()
    // Keyed on the error value, so each new error restarts the effect and a null error exits at
    // once. clearError runs only after showSnackbar returns, which is when the snackbar has been
    // dismissed.
    LaunchedEffect(error) {
        val err = error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(err)
        viewModel.clearError()
    }
    LaunchedEffect(message) {
        val msg = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        viewModel.clearMessage()
    }
    // Resolved during composition because submitReauth runs later from a click callback, where
    // stringResource cannot be called.
    val errEnterPassword = stringResource(R.string.account_confirm_password_empty)
    // Keyed on viewModel and onContinue, so the same action object is reused across recompositions
    // until one of those changes.
    val submit = remember(viewModel, onContinue) {
        SubmitReauthAction(scope, viewModel, onContinue, attempted, password, snackbarHostState, errEnterPassword)
    }
    // Each ReauthReason maps to its own context string, which becomes the screen's subtitle.
    val contextLine = stringResource(
        when (reason) {
            ReauthReason.Password -> R.string.account_reauth_context_password
            ReauthReason.Email -> R.string.account_reauth_context_email
            ReauthReason.Delete -> R.string.account_reauth_context_delete
            ReauthReason.Pause -> R.string.account_reauth_context_pause
            ReauthReason.Resume -> R.string.account_reauth_context_resume
        },
    )
    // Read here during composition because the biometric prompt is built inside a click callback.
    val biometricTitle = stringResource(R.string.account_reauth_prompt_biometric)
    val biometricSubtitle = stringResource(R.string.account_biometric_subtitle)
    val cancelLabel = stringResource(R.string.profile_cancel)

    AccountScreenScaffold(
        title = stringResource(R.string.account_reauth_title),
        subtitle = contextLine,
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        AccountSectionLabel(stringResource(R.string.account_reauth_prompt))
        // isError stays false until the first submit. After that it follows the field and clears
        // as soon as a non-blank value is typed.
        AccountInput(
            value = password.value,
            onValueChange = { password.value = it },
            placeholder = stringResource(R.string.profile_password_placeholder),
            password = true,
            isError = attempted.value && password.value.isBlank(),
        )
        AccountPrimaryButton(stringResource(R.string.account_continue), enabled = !busy, onClick = submit)
        AccountSecondaryButton(stringResource(R.string.account_reauth_forgot), enabled = !busy) {
            viewModel.requestPasswordReset()
        }
        // Shown only when biometric login is enabled and the device reports the hardware. Both
        // checks run again on each recomposition.
        if (biometricEnabled && viewModel.biometricHardwareAvailable()) {
            AccountSecondaryButton(stringResource(R.string.account_use_biometric), enabled = !busy) {
                // The prompt needs a FragmentActivity and a cipher from the view model, and if
                // either is missing the tap does nothing. The cipher the prompt passes back goes
                // to reauthWithBiometricCipher together with onContinue.
                val activity = context.findActivity() as? FragmentActivity
                val cipher = viewModel.prepareBiometricUnlockCipher()
                if (activity != null && cipher != null) {
                    showBiometricCryptoPrompt(activity, cipher, biometricTitle, biometricSubtitle, cancelLabel, {
                        viewModel.reauthWithBiometricCipher(it, onContinue)
                    })
                }
            }
        }
        if (passkeyEnrolled) {
            AccountSecondaryButton(stringResource(R.string.account_use_passkey), enabled = !busy) {
                context.findActivity()?.let { viewModel.reauthWithPasskey(it, onContinue) }
            }
        }
        if (googleLinked && viewModel.googleSignInConfigured()) {
            val google = remember(viewModel, onContinue) { ShowGoogleReauthAction(context, viewModel, onContinue) }
            AccountSecondaryButton(stringResource(R.string.account_use_google), enabled = !busy, onClick = google)
        }
        // Each of these buttons appears only when that sign-in is both linked and configured. If
        // the context has no activity, the tap does nothing.
        SocialReauthButton(appleLinked && viewModel.appleSignInConfigured(), R.string.account_use_apple, busy) {
            context.findActivity()?.let { viewModel.reauthWithApple(it, onContinue) }
        }
        SocialReauthButton(facebookLinked && viewModel.facebookSignInConfigured(), R.string.account_use_facebook, busy) {
            context.findActivity()?.let { viewModel.reauthWithFacebook(it, onContinue) }
        }
        SocialReauthButton(microsoftLinked && viewModel.microsoftSignInConfigured(), R.string.account_use_microsoft, busy) {
            context.findActivity()?.let { viewModel.reauthWithMicrosoft(it, onContinue) }
        }
    }
}

/**
 * Renders nothing when shown is false. label is a string resource id that is resolved here.
 */
@Composable
private fun SocialReauthButton(shown: Boolean, label: Int, busy: Boolean, onClick: () -> Unit) {
    if (shown) AccountSecondaryButton(stringResource(label), enabled = !busy, onClick = onClick)
}
