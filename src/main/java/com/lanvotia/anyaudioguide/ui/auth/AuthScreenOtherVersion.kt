/*
 * Builds the sign-in screens in Compose: AuthScreen reads the view model's state and shows either
 * a forgot-password panel or a row of provider sign-in buttons, depending on whether the forgot
 * flow is open. ForgotPasswordPanel checks the address locally and only calls the caller's send
 * action when that check passes. The panel reports a failed send through the error text the caller
 * passes in, and shows a confirmation once the caller marks the mail as sent. VerifyPendingPanel
 * and SignupReviewWaitScreenOtherVersion are simpler status pages inside the same dark scaffold.
 * In each panel, the busy flag decides which buttons accept taps.
 */
package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.runtime.rememberUpdatedState
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.lanvotia.anyaudioguide.ui.theme.Spacing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.i18n.SiteUrls
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.util.passwordPolicyMessage
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import kotlinx.coroutines.delay
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvotia.anyaudioguide.data.auth.EmailAddressPolicy
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.ui.security.showBiometricCryptoPrompt
import com.lanvotia.anyaudioguide.viewmodel.AuthFormUiState
import com.lanvotia.anyaudioguide.viewmodel.VerifyPendingState
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.ui.util.openCustomTab
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.SnackbarDuration
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.lanvotia.anyaudioguide.ui.components.LanguageSelectAppearance
import com.lanvotia.anyaudioguide.ui.components.SearchableLanguageSelect

// Another version of the auth screen, out of the build (build/kept-out.txt): the AuthScreen(viewModel,
// modifier) overload reads an AuthViewModel API that exists nowhere (uiState, showForgotPassword,
// sendPasswordReset, closeForgotPassword, SocialAuthButtons), and these panels use composables and
// string ids that exist nowhere (DarkLoginHeadline, darkLoginOutlinedFieldColors, Primary, OnPrimary,
// ResetSignalAnchor, ResetSignalButton, DarkTopBarContent, auth_forgot_intro, auth_review_pending_body).
// AuthScreen.kt holds the version the app shows.

@Composable
private fun LoginPrimaryButton(
    text: String,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The height is fixed at 48dp whatever the text size. In the disabled state the button keeps
    // the accent hue but fades it: a fully opaque accent drops to 45% opacity, and the content
    // colour drops to 55%.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(48.dp),
        shape = LoginButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = accent,
            contentColor = DarkTopBarContent,
            disabledContainerColor = accent.copy(alpha = 0.45f),
            disabledContentColor = DarkTopBarContent.copy(alpha = 0.55f),
        ),
    ) {
        // The extra-bold weight and 1.4sp letter spacing are set here on top of labelLarge, so
        // they win over whatever the theme gives that style.
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.4.sp,
        )
    }
}

/**
 * Swaps between two whole screens on uiState.showForgotPassword. The snackbar host is created
 * here, so its queue survives recompositions, but only the forgot panel receives it. The modifier
 * reaches only the provider buttons.
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    modifier: Modifier = Modifier
) {

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // changes made in the background show up on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // This is null whenever the composition's context is not a FragmentActivity, for example a
    // wrapped context. The sign-in lambdas below test for that.
    val activity = LocalContext.current as? FragmentActivity

    if (uiState.showForgotPassword) {
        // Because rememberSaveable sits inside this branch, the typed address survives
        // configuration changes while the panel is shown, but it is dropped once the branch leaves
        // composition. onBackToLogin also clears it explicitly.
        val enteredForgotPasswordEmail = rememberSaveable { mutableStateOf("") }

        // onSend reads the state's value at click time, so it always sends what is in the field,
        // not a value captured at composition.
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
        // Each provider lambda is remembered with the activity and view model as keys. Its
        // identity stays stable across recompositions and is rebuilt only when one of them
        // changes.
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

/**
 * Lets the user request a password reset. The caller owns the address, the busy flag, the send
 * result and the server error. This panel keeps only the flag that reveals validation errors.
 */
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
    // This stays false until the first send attempt, so a fresh form shows no error. After that,
    // emailError is recomputed on every recomposition, and the inline error follows each
    // keystroke.
    var attempted by remember { mutableStateOf(false) }
    // The scope is tied to this panel's composition, so a snackbar still pending is cancelled when
    // the panel leaves.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // The strings are resolved during composition because forgotEmailError also runs from trySend,
    // outside composition, where stringResource cannot be called.
    val errEnterEmail = stringResource(R.string.settings_error_enter_email)
    val errValidEmail = stringResource(R.string.settings_error_valid_email)
    val forgotEmailFallback = stringResource(R.string.auth_forgot_email_fallback)

    /**
     * Blank and malformed addresses get their format errors; a well-formed address with a
     * likely domain typo gets a "did you mean…" correction
     * ([EmailAddressPolicy.suggestedCorrection]).
     */
    fun forgotEmailError(): String? {
        // The checks run in order: blank first, then format, then typo. For example, "   " gives
        // the enter-email error and "abc" gives the valid-email error.
        if (email.isBlank()) return errEnterEmail
        if (!EmailAddressPolicy.isWellFormed(email)) return errValidEmail
        // A well-formed address with no suggested correction is valid, so null here means no
        // error.
        val suggestion = EmailAddressPolicy.suggestedCorrection(email) ?: return null
        // context.getString is used because the message needs the suggestion as a format argument.
        // A suggestion counts as an error and blocks the send until the user edits the address.
        return context.getString(R.string.auth_error_email_did_you_mean, suggestion)
    }

    val emailError = if (attempted) forgotEmailError() else null

    // Every attempt marks the form as attempted first, so the inline error appears even when the
    // snackbar is the first thing the user notices. onSend runs only when validation returns null.
    fun trySend() {
        attempted = true
        val validationError = forgotEmailError()
        if (validationError != null) {
            // Each failed tap launches its own showSnackbar call. The call suspends until that
            // snackbar is dismissed or times out.
            scope.launch { snackbarHostState.showSnackbar(validationError) }
        } else {
            onSend()
        }
    }

    DarkLoginScaffold {
        // Once the caller reports the mail as sent, the form is replaced by a confirmation and a
        // way back. Nothing here resets the sent state; the caller must do that.
        if (sent) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.fillMaxWidth()
            ) {
                // A blank address is shown as the fallback string, so the sentence never has an
                // empty slot.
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
                // This is an introductory line above the field, centred and in the headline
                // colour.
                Text(
                    text = stringResource(R.string.auth_forgot_intro),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    color = DarkLoginHeadline
                )
                // The IME action is Go rather than Done. The keyboard's onGo runs the same trySend
                // as the button, but only while not busy.
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    label = { Text(stringResource(R.string.settings_email)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Go
                    ),
                    keyboardActions = KeyboardActions(onGo = { if (!busy) trySend() }),
                    isError = emailError != null,
                    supportingText = emailError?.let { err -> { Text(err) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = darkLoginOutlinedFieldColors()
                )
                // Disabled while a request is in flight so a tap cannot start a second send. The
                // keyboard's Go action is gated by the same flag.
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
                    // While busy, an 18dp spinner and an 8dp gap come before the label, so the
                    // button grows by about 26dp in width instead of swapping its text.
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
                    // This is the caller's error, such as a failed send. It is separate from
                    // emailError, which comes only from local validation.
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // This is the same back action as on the confirmation page, so either page returns
                // to login through onBackToLogin.
                TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.auth_forgot_back_to_login), color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Tells the user to confirm their address. It can show a mail hint, a review notice and an error,
 * and offers back-to-login plus a resend control. Both buttons are disabled while busy.
 */
@Composable
private fun VerifyPendingPanel(
    email: String,
    busy: Boolean,
    error: String?,
    mailHint: String,
    reviewPending: Boolean,
    onResend: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    DarkLoginScaffold {
        // The 48dp top gap pushes the title down inside the scaffold, which has no header of its
        // own.
        Spacer(Modifier.height(48.dp))
        Text(
            stringResource(R.string.auth_verify_title),
            color = Color.White,
            fontSize = 28.sp,
            fontFamily = cormorantGaramond,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // A blank address is filled with a literal English phrase, not a string resource, so this
        // fallback is not translated.
        Text(
            stringResource(R.string.auth_verify_body, email.ifBlank { "your email" }),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = BrandColors.gold,
            fontSize = 14.sp,
            fontFamily = jost,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
        // The hint and its 8dp spacer appear only for non-blank text, so an empty or
        // whitespace-only hint leaves no gap.
        if (mailHint.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                mailHint,
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
                fontFamily = jost,
                textAlign = TextAlign.Center,
            )
        }
        // The review notice sits between the hint and any error, in gold at a smaller size than
        // the body.
        if (reviewPending) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.auth_review_pending_body),
                color = BrandColors.gold,
                fontSize = 12.sp,
                fontFamily = jost,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )
        }
        // The error and its spacer render only when error is non-null. The same value also drives
        // the resend control's error state below.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = BrandColors.errorSoft,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The 24dp gap separates the status text from the actions.
        Spacer(Modifier.height(24.dp))
        // Primary CTA — back to log in.
        Button(
            onClick = onBackToLogin,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text(
                stringResource(R.string.auth_verify_back_to_login),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = jost,
            )
        }
        // Resend chip; its attempt counter is bumped on success.
        Spacer(Modifier.height(12.dp))
        // This counter lives in plain remember, so it resets to 0 on configuration changes and
        // whenever the panel leaves composition.
        var resetAttempt by androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
        // The key passed for the error sink is the error text itself, so a new error message gives
        // a new key while the same message keeps it.
        ResetSignalAnchor(
            attempt = resetAttempt,
            onSuccess = { resetAttempt++ },
            isError = error != null,
            errorSinkKey = error,
        ) { onClick ->
            com.lanvotia.anyaudioguide.ui.components.ResetSignalButton(
                label = stringResource(R.string.auth_verify_resend),
                enabled = !busy && email.isNotBlank(),
                onClick = {
                    onResend()
                    onClick()
                },
            )
        }
    }
}

/**
 * A waiting page after signup, with a title, a body and a single button that runs onSignOut.
 */
@Composable
private fun SignupReviewWaitScreenOtherVersion(onSignOut: () -> Unit) {
    DarkLoginScaffold {
        // Arrangement.Center with fillMaxSize centres the block vertically inside the scaffold.
        // The 4dp horizontal padding adds to the scaffold's own.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The 22sp semibold title is centred above the body, and they are separated by 14dp.
            Text(
                text = stringResource(R.string.auth_review_wait_title),
                color = Color.White,
                fontSize = 22.sp,
                fontFamily = jost,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            // The body is white at 82% opacity with a 22sp line height, so it reads as secondary
            // to the title.
            Text(
                text = stringResource(R.string.auth_review_wait_body),
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 15.sp,
                fontFamily = jost,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
            // A 28dp gap separates the text from the only action, whose callback signs the user
            // out.
            Spacer(Modifier.height(28.dp))
            AnyGuideGoldButton(
                text = stringResource(R.string.signed_out_sign_in_again),
                onClick = onSignOut,
            )
        }
    }
}
