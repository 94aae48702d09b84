package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.EmailAddressPolicy
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    modifier: Modifier = Modifier
) {

    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // This is null when the current context is not a FragmentActivity. The provider callbacks
    // below then do nothing.
    val activity = LocalContext.current as? FragmentActivity

    if (uiState.showForgotPassword) {
        // Saveable, so the typed address survives rotation while the panel is shown. onBackToLogin
        // also clears it.
        val enteredForgotPasswordEmail = rememberSaveable { mutableStateOf("") }

        ForgotPasswordPanel(
            email = enteredForgotPasswordEmail.value,
            onEmailChange = { enteredForgotPasswordEmail.value = it },
            busy = uiState.isBusy,
            error = uiState.forgotPasswordError,
            sent = uiState.passwordResetSent,
            snackbarHostState = snackbarHostState,
            onSend = { viewModel.sendPasswordReset(enteredForgotPasswordEmail.value) },
            onBackToLogin = {
                viewModel.closeForgotPassword()
                enteredForgotPasswordEmail.value = ""
            }
        )
    } else {
        // Each provider sign-in needs the hosting activity; without one the tap does nothing.
        val onGoogleSignIn: () -> Unit = remember(activity, viewModel) {
            { if (activity != null) viewModel.signInWithGoogle(activity) }
        }
        // Keyed on activity and viewModel so the same lambda instances are reused across
        // recompositions.
        val onAppleSignIn: () -> Unit = remember(activity, viewModel) {
            { if (activity != null) viewModel.signInWithApple(activity) }
        }
        val onFacebookSignIn: () -> Unit = remember(activity, viewModel) {
            { if (activity != null) viewModel.signInWithFacebook(activity) }
        }
        val onMicrosoftSignIn: () -> Unit = remember(activity, viewModel) {
            { if (activity != null) viewModel.signInWithMicrosoft(activity) }
        }

        SocialAuthButtons(
            onGoogle = onGoogleSignIn,
            onApple = onAppleSignIn,
            onFacebook = onFacebookSignIn,
            onMicrosoft = onMicrosoftSignIn,
            modifier = modifier
        )
    }
}

@Composable
private fun ForgotPasswordPanel(
    email: String,
    onEmailChange: (String) -> Unit,
    busy: Boolean,
    error: String?,
    sent: Boolean,
    snackbarHostState: SnackbarHostState,
    onSend: () -> Unit,
    onBackToLogin: () -> Unit
) {
    // A plain remember, so it resets on recreation. Inline errors stay hidden until the first send
    // attempt.
    var attempted by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // Resolved here during composition so forgotEmailError can return them when called from
    // callbacks.
    val errEnterEmail = stringResource(R.string.settings_error_enter_email)
    val errValidEmail = stringResource(R.string.settings_error_valid_email)
    val forgotEmailFallback = stringResource(R.string.auth_forgot_email_fallback)

    /**
     * Blank and malformed addresses get their format errors; a well-formed address with a
     * likely domain typo gets a "did you mean…" correction
     * ([EmailAddressPolicy.suggestedCorrection]).
     */
    fun forgotEmailError(): String? {
        // Checks run in order, so a blank field reports "enter email" rather than "valid email",
        // and a correction is only offered for an address that is already well-formed.
        if (email.isBlank()) return errEnterEmail
        if (!EmailAddressPolicy.isWellFormed(email)) return errValidEmail
        val suggestion = EmailAddressPolicy.suggestedCorrection(email) ?: return null
        // Uses context.getString rather than stringResource because trySend also calls this from
        // click and IME callbacks, which run outside composition.
        return context.getString(R.string.auth_error_email_did_you_mean, suggestion)
    }

    // Recomputed on every recomposition after the first attempt, so the inline error updates or
    // clears as the user types.
    val emailError = if (attempted) forgotEmailError() else null

    fun trySend() {
        attempted = true
        // A "did you mean" suggestion counts as an error here, so an address with a likely domain
        // typo is never sent until it is edited.
        val validationError = forgotEmailError()
        if (validationError != null) {
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine to
            // keep this callback from blocking.
            scope.launch { snackbarHostState.showSnackbar(validationError) }
        } else {
            onSend()
        }
    }

    DarkLoginScaffold {
        if (sent) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Shows the current field value. A blank field falls back to the generic wording
                // instead of an empty address.
                Text(
                    text = stringResource(R.string.auth_forgot_sent, email.ifBlank { forgotEmailFallback }),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = Color.White
                )
                TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.auth_forgot_back_to_login), fontWeight = FontWeight.Medium)
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = stringResource(R.string.auth_forgot_intro),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = DarkLoginHeadline
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    label = { Text(stringResource(R.string.settings_email)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(onGo = { trySend() }),
                    isError = emailError != null,
                    supportingText = emailError?.let { err -> { Text(err) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = darkLoginOutlinedFieldColors()
                )
                // Disabled while a request is in flight so a tap cannot start a second send. The
                // keyboard's Go action is not gated by this flag.
                Button(
                    onClick = { trySend() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Primary,
                        contentColor = OnPrimary
                    )
                ) {
                    // The spinner is shown next to the label rather than replacing it, so the
                    // button keeps its width.
                    if (busy) {
                        CircularProgressIndicator(
                            color = OnPrimary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(stringResource(R.string.auth_forgot_send), fontWeight = FontWeight.SemiBold)
                }
                // Errors from a failed send show here; format errors show inline and in a snackbar.
                if (error != null) {
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.auth_forgot_back_to_login), color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
