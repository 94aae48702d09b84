/*
 * Renders the sign-in flow over one AuthViewModel: AuthScreen collects its state flows and picks
 * one of three views, a verify-pending panel, a forgot-password panel or the login/register form.
 * Every edit goes through viewModel.updateForm with a copy of AuthFormUiState. Inline errors are
 * recomputed from that form on each recomposition once authAttempted is set. The submit and
 * keyboard handlers repeat the checks, show the first problem in a snackbar, and only then call
 * signIn or register. DarkLoginScaffold supplies the navy, tilt-driven parallax backdrop and
 * keyboard-aware scrolling column that the review-wait screen also uses.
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

/**
 * Navy fill behind everything in DarkLoginScaffold and AuthLoadingScreen. It also shows at any
 * edge the scaled parallax images fail to cover.
 */
private val LoginNavy = Color(0xFF0A192F)
/** Muted color for field hints and the "or continue" label. */
private val LoginMuted = Color(0xFF9AA8BC)
/** Container fill of the dark text fields. */
private val LoginFieldFill = Color(0x22FFFFFF)

private const val AuthSplashFill = 0.62f
/** Shared shape of the dark text fields. */
private val LoginFieldShape = RoundedCornerShape(10.dp)
/**
 * Track color of AuthProgressBar, kept translucent so the unfilled part of the bar stays faint
 * against the navy.
 */
private val AuthProgressTrack = Color(0x29F7F3ED)
/** Shared by the login buttons and the forgot-password send button. */
private val LoginButtonShape = RoundedCornerShape(10.dp)
/**
 * Largest parallax shift at a tilt of 1 on an axis. DarkLoginScaffold converts it to pixels once
 * per composition. The bottom image moves by the full amount horizontally, the top image by 18 ×
 * 0.55 = 9.9dp.
 */
private val LoginParallaxMax = 18.dp

/**
 * Root of the auth flow. It turns the view model's flows into Compose state, derives inline
 * validation messages, runs the one-shot effects (preferred email, verify-pending email, info
 * snackbar, biometric auto prompt), then shows exactly one panel with a snackbar host over it.
 */
@Composable
fun AuthScreen(viewModel: AuthViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values can lag while the screen is in the background and catch up on return.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val legal by viewModel.legal.collectAsStateWithLifecycle()
    val verifyPending by viewModel.verifyPending.collectAsStateWithLifecycle()
    val infoMessage by viewModel.infoMessage.collectAsStateWithLifecycle()
    val forgotSent by viewModel.forgotSent.collectAsStateWithLifecycle()
    val preferLoginEmail by viewModel.preferLoginEmail.collectAsStateWithLifecycle()
    val biometricLoginEnabled by viewModel.biometricLoginEnabled.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Null when the hosting context is not a FragmentActivity. In that case the biometric auto
    // prompt is skipped, the biometric button is hidden, and the social sign-in callbacks do
    // nothing.
    val activity = context as? FragmentActivity
    // remember has no keys, so the hardware check runs once while this screen stays composed and
    // is not repeated on recomposition.
    val biometricHardwareAvailable = remember {
        viewModel.biometricHardwareAvailable()
    }
    // stringResource only works during composition, so every message the plain handlers need is
    // resolved here and passed down as a parameter.
    val biometricPromptTitle = stringResource(R.string.login_biometric_prompt_title)
    val biometricPromptSubtitle = stringResource(R.string.login_biometric_prompt_subtitle)
    val biometricCancelLabel = stringResource(R.string.auth_biometric_enroll_dismiss)
    val errEnterEmail = stringResource(R.string.settings_error_enter_email)
    val errValidEmail = stringResource(R.string.settings_error_valid_email)
    val errEnterPassword = stringResource(R.string.settings_error_enter_password)
    val errDisplayNameMin = stringResource(R.string.settings_error_display_name_min)
    val errDisplayNameMax = stringResource(R.string.settings_error_display_name_max)
    val errAcceptTerms = stringResource(R.string.auth_accept_terms)
    // The whole form is one immutable state object. The locals below are snapshots of it for this
    // recomposition, and any change must go through viewModel.updateForm so the next emission
    // recomposes with new values.
    val form by viewModel.form.collectAsStateWithLifecycle()
    val registerMode = form.registerMode
    val email = form.email
    val password = form.password
    val displayName = form.displayName
    val passwordVisible = form.passwordVisible
    val termsAccepted = form.termsAccepted
    val marketingOptIn = form.marketingOptIn
    val productImprovementOptIn = form.productImprovementOptIn
    val analyticsOptIn = form.analyticsOptIn
    val forgotMode = form.forgotMode
    val forgotEmail = form.forgotEmail
    val authAttempted = form.authAttempted
    // Normalized email for which the biometric prompt has already been offered automatically.
    // Plain remember keeps it across recompositions but not when the activity is recreated, so the
    // prompt can be offered again after a configuration change.
    var biometricAutoPromptedFor by remember { mutableStateOf<String?>(null) }
    val registerLanguage = form.registerLanguage
    // The per-language site link wins. The legal DTO's URL is only used when SiteUrls returns a
    // blank string. The value is recomputed only when the register language or the DTO URL
    // changes.
    val termsUrl = remember(registerLanguage, legal.terms_url) {
        SiteUrls.terms(registerLanguage).ifBlank { legal.terms_url }
    }
    val privacyUrl = remember(registerLanguage, legal.privacy_url) {
        SiteUrls.privacy(registerLanguage).ifBlank { legal.privacy_url }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Drives the visibility of the biometric button in the form. It is recomputed on each email
    // keystroke and whenever the biometric setting flips.
    val emailMatchesBiometric = remember(email, biometricLoginEnabled) {
        biometricLoginEnabled && viewModel.matchesBiometricEmail(email)
    }

    // Keyed on the flow value, so it runs when a new preferred email arrives. When
    // consumePreferLoginEmail yields null the effect ends without touching the form. Otherwise it
    // forces login mode with that address and leaves forgot mode.
    LaunchedEffect(preferLoginEmail) {
        val pref = viewModel.consumePreferLoginEmail() ?: return@LaunchedEffect
        viewModel.updateForm { current ->
            current.copy(registerMode = false, email = pref, forgotMode = false)
        }
    }

    // Copies the pending account's email into the login form so it is already filled in after
    // leaving the verify panel. A null email becomes an empty string.
    LaunchedEffect(verifyPending) {
        if (verifyPending == null) return@LaunchedEffect
        // verifyPending is a delegated property, so the compiler cannot smart-cast it after the
        // null check above. That is why the lambda uses the not-null assertion.
        viewModel.updateForm { current ->
            current.copy(email = verifyPending!!.email.orEmpty())
        }
    }

    // showSnackbar suspends until the snackbar is dismissed or times out. Only then is the message
    // cleared. If a new message arrives first, this coroutine is cancelled, which removes the
    // showing snackbar, and the effect restarts with the new text.
    LaunchedEffect(infoMessage) {
        val msg = infoMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        viewModel.clearInfoMessage()
    }

    // Offer biometric unlock once per matching email, after a short pause while typing.
    LaunchedEffect(
        email,
        registerMode,
        forgotMode,
        biometricLoginEnabled,
        activity,
    ) {
        // busy is not an effect key. It is read through its state delegate, so this is the value
        // at the moment the effect starts.
        if (registerMode || forgotMode || !biometricLoginEnabled || activity == null || busy) {
            return@LaunchedEffect
        }
        if (!viewModel.matchesBiometricEmail(email)) return@LaunchedEffect
        val key = email.trim().lowercase()
        if (key == biometricAutoPromptedFor) return@LaunchedEffect
        // email is a key, so every keystroke cancels and restarts this effect. The pause therefore
        // acts as a debounce: only an address left unchanged for 400 ms reaches the prompt.
        delay(400)
        // Checked again after the pause because busy, read through its delegate, and the view
        // model's biometric email may have changed while waiting.
        if (!viewModel.matchesBiometricEmail(email) || registerMode || forgotMode || busy) {
            return@LaunchedEffect
        }
        // Recorded before the prompt opens, so cancelling or failing the prompt still counts as
        // offered. Retyping the same address does not reopen it, although the biometric button
        // still can.
        biometricAutoPromptedFor = key
        showBiometricUnlockPrompt(
            activity,
            viewModel,
            biometricPromptTitle,
            biometricPromptSubtitle,
            biometricCancelLabel,
        )
    }

    // Inline errors stay hidden until the first submit attempt sets authAttempted. After that,
    // every recomposition re-validates the current text.
    val emailErr = if (authAttempted) {
        emailFieldError(
            email,
            errEnterEmail,
            errValidEmail,
            context,
        )
    } else {
        null
    }
    // In register mode the full password policy applies unless the form marks the password
    // optional, in which case even an empty password shows no error. In login mode only a blank
    // password is reported.
    val passwordErr = when {
        !authAttempted -> null
        registerMode -> if (form.passwordOptional) null else passwordPolicyMessage(
        context,
        password,
    )
        password.isBlank() -> errEnterPassword
        else -> null
    }
    val termsErr = if (authAttempted && registerMode && !termsAccepted) {
        errAcceptTerms
    } else {
        null
    }
    // Only shown in register mode after an attempt. Trimmed length must be between 2 and 40
    // inclusive: " A " trims to length 1 and gets the minimum message, and a 41-character name
    // gets the maximum message.
    val displayNameErr = when {
        !(registerMode && authAttempted) -> null
        displayName.trim().length < 2 -> errDisplayNameMin
        displayName.trim().length > 40 -> errDisplayNameMax
        else -> null
    }

    // The chosen panel and the snackbar host are stacked in one Box. The host comes later in the
    // Box, so snackbars draw on top of whichever panel is showing.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val pending = verifyPending
        // Order of precedence: a pending verification hides everything else, then forgot mode,
        // then the login/register form.
        when {
            pending != null -> {
                // Brackets the time the verify panel is shown with active/inactive calls. A
                // different pending email disposes the old effect and runs it again.
                DisposableEffect(pending.email) {
                    verifyPendingEffect(viewModel)
                }
                // The panel adds its children straight into the scaffold's column.
                DarkLoginScaffold {
                    VerifyPendingPanel(
                        email = pending.email.orEmpty(),
                        busy = busy,
                        error = error,
                        mailHint = pending.mailHint,
                        reviewPending = pending.signupReview.equals("pending", ignoreCase = true),
                        onResend = { viewModel.resendVerification() },
                        onBackToLogin = { leaveVerifyPending(viewModel) },
                    )
                }
            }
            // Forgot mode uses its own email field (forgotEmail). Its inline error follows the
            // same authAttempted gate as the main form.
            forgotMode -> {
                ForgotPasswordPanel(
                    email = forgotEmail,
                    onEmailChange = { onFieldEdited(viewModel, it) },
                    busy = busy,
                    emailErr = if (authAttempted) {
                        emailFieldError(forgotEmail, errEnterEmail, errValidEmail, context)
                    } else {
                        null
                    },
                    errEnterEmail = errEnterEmail,
                    errValidEmail = errValidEmail,
                    context = context,
                    scope = scope,
                    error = error,
                    sent = forgotSent,
                    snackbarHostState = snackbarHostState,
                    onSend = { sendForgotPassword(viewModel, forgotEmail, email) },
                    onBackToLogin = { onForgotDismissed(viewModel) },
                )
            }
            else -> {
                // form, busy and error are wrapped with rememberUpdatedState so the content and
                // the handlers it builds read them through State objects that always hold the
                // latest value.
                DarkLoginScaffold(
                    modifier = Modifier.testTag("auth_root"),
                    content = {
                        AuthFormContent(
                            registerMode, registerLanguage, viewModel, displayNameErr,
                            displayName, emailErr, email, rememberUpdatedState(form), passwordErr, passwordVisible,
                            errEnterEmail, errValidEmail, context, password, errDisplayNameMin,
                            errDisplayNameMax, termsAccepted, errAcceptTerms, scope,
                            marketingOptIn, productImprovementOptIn, analyticsOptIn,
                            errEnterPassword, termsUrl, privacyUrl, termsErr,
                            biometricHardwareAvailable, emailMatchesBiometric, activity,
                            biometricPromptTitle, biometricPromptSubtitle, biometricCancelLabel,
                            rememberUpdatedState(busy), snackbarHostState, rememberUpdatedState(error),
                        )
                    },
                )
            }
        }

        // Sits at the bottom above the navigation bar. It is shared by the info effect, the submit
        // handlers and the forgot panel through the same SnackbarHostState.
        AppChromeSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
        )
    }
}

// Auth screen helpers: state readers, form validation, the login and register
// submit handlers, the biometric unlock prompt and the verify-pending and
// forgot-password actions.

private fun isBusy(busy: State<Boolean>): Boolean =
    busy.value

private fun errorMessage(error: State<String?>): String? =
    error.value

private fun legalInfo(legal: State<LegalDto?>): LegalDto? =
    legal.value

private fun verifyPendingState(verifyPending: State<VerifyPendingState?>): VerifyPendingState? =
    verifyPending.value

private fun infoMessage(infoMessage: State<String?>): String? =
    infoMessage.value

private fun isForgotSent(forgotSent: State<Boolean>): Boolean =
    forgotSent.value

private fun preferLoginEmail(preferLoginEmail: State<String?>): String? =
    preferLoginEmail.value

private fun isBiometricLoginEnabled(biometricLoginEnabled: State<Boolean>): Boolean =
    biometricLoginEnabled.value

private fun readForm(form: State<AuthFormUiState>): AuthFormUiState =
    form.value

private fun readBiometricAutoPromptedFor(biometricAutoPromptedFor: MutableState<String?>): String? =
    biometricAutoPromptedFor.value

private fun writeBiometricAutoPromptedFor(biometricAutoPromptedFor: MutableState<String?>, value: String?) {
    biometricAutoPromptedFor.value = value
}

/**
 * Checks value, which defaults to email. The order is blank, then malformed, then a suggested
 * correction. Any non-null result, including the "did you mean" hint for a well-formed address,
 * blocks submit in loginError and registerError.
 */
private fun emailFieldError(
    email: String,
    errEnterEmail: String,
    errValidEmail: String,
    context: Context,
    value: String = email,
): String? =
    when {
        value.isBlank() -> errEnterEmail
        !EmailAddressPolicy.isWellFormed(value) -> errValidEmail
        else -> EmailAddressPolicy.suggestedCorrection(value)?.let {
            context.getString(R.string.auth_error_email_did_you_mean, it)
        }
    }

/**
 * Returns the first login problem: any email message, then a blank password. No password policy is
 * applied on login, so any non-blank password passes.
 */
private fun loginError(
    password: String,
    errEnterPassword: String,
    email: String,
    errEnterEmail: String,
    errValidEmail: String,
    context: Context,
): String? {
    val emailError = emailFieldError(email, errEnterEmail, errValidEmail, context)
    return when {
        emailError != null -> emailError
        password.isBlank() -> errEnterPassword
        else -> null
    }
}

/**
 * Two stages joined by the elvis operator. Stage one returns an email message or, unless the
 * password is optional, the policy message. Only when that is null does stage two check name
 * length and then terms. Example: a valid email and password, the name "Al" and unchecked terms
 * give the terms message.
 */
private fun registerError(
    context: Context,
    password: String,
    displayName: String,
    errDisplayNameMin: String,
    errDisplayNameMax: String,
    termsAccepted: Boolean,
    errAcceptTerms: String,
    email: String,
    errEnterEmail: String,
    errValidEmail: String,
    form: State<AuthFormUiState>,
): String? {
    val emailError = emailFieldError(email, errEnterEmail, errValidEmail, context)
    return when {
        emailError != null -> emailError
        !readForm(form).passwordOptional -> passwordPolicyMessage(context, password)
        else -> null
    } ?: when {
        displayName.trim().length < 2 -> errDisplayNameMin
        displayName.trim().length > 40 -> errDisplayNameMax
        !termsAccepted -> errAcceptTerms
        else -> null
    }
}

/**
 * Sets authAttempted first so inline errors appear under the fields even when the snackbar reports
 * the problem. It returns before signIn on any error. The email is sent untrimmed.
 */
private fun submitLogin(
    viewModel: AuthViewModel,
    scope: CoroutineScope,
    email: String,
    password: String,
    errEnterPassword: String,
    errEnterEmail: String,
    errValidEmail: String,
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    viewModel.updateForm { it.copy(authAttempted = true) }
    loginError(password, errEnterPassword, email, errEnterEmail, errValidEmail, context)?.let {
        scope.launch { snackbarHostState.showSnackbar(it) }
        return
    }
    viewModel.signIn(email, password)
}

/**
 * Shared by the debounced auto prompt and the biometric button. It returns silently when there is
 * no activity or the view model cannot prepare a cipher. A successful prompt is handed to
 * onBiometricUnlockSucceeded.
 */
internal fun showBiometricUnlockPrompt(
    activity: FragmentActivity?,
    viewModel: AuthViewModel,
    biometricPromptTitle: String,
    biometricPromptSubtitle: String,
    biometricCancelLabel: String,
) {
    val act = activity ?: return
    val cipher: Cipher = viewModel.prepareBiometricUnlockCipher() ?: return
    showBiometricCryptoPrompt(
        act,
        cipher,
        biometricPromptTitle,
        biometricPromptSubtitle,
        biometricCancelLabel,
        viewModel::onBiometricUnlockSucceeded,
    )
}

/**
 * Same shape as submitLogin, but it validates the whole sign-up form. The display name is trimmed
 * only here when sent, while validation measures the trimmed length too, so stray spaces never
 * reach register.
 */
private fun submitRegister(
    viewModel: AuthViewModel,
    scope: CoroutineScope,
    email: String,
    password: String,
    displayName: String,
    termsAccepted: Boolean,
    marketingOptIn: Boolean,
    productImprovementOptIn: Boolean,
    analyticsOptIn: Boolean,
    registerLanguage: String,
    context: Context,
    errDisplayNameMin: String,
    errDisplayNameMax: String,
    errAcceptTerms: String,
    errEnterEmail: String,
    errValidEmail: String,
    form: State<AuthFormUiState>,
    snackbarHostState: SnackbarHostState,
) {
    viewModel.updateForm { it.copy(authAttempted = true) }
    registerError(context, password, displayName, errDisplayNameMin, errDisplayNameMax, termsAccepted, errAcceptTerms, email, errEnterEmail, errValidEmail, form)?.let {
        scope.launch { snackbarHostState.showSnackbar(it) }
        return
    }
    viewModel.register(
        email,
        password,
        displayName.trim(),
        termsAccepted,
        marketingOptIn,
        productImprovementOptIn,
        analyticsOptIn,
        registerLanguage,
    )
}

// Effect body for the verify-pending screen: marks it active while it is shown.
private fun DisposableEffectScope.verifyPendingEffect(viewModel: AuthViewModel): DisposableEffectResult {
    // Runs on entering composition. The returned onDispose runs when the verify branch leaves the
    // screen or the pending email key changes.
    viewModel.onVerifyPendingScreenActive()
    return onDispose {
        viewModel.onVerifyPendingScreenInactive()
    }
}

/**
 * Clearing the pending state makes AuthScreen fall back to the forgot or form branch. Resetting
 * authAttempted and registerMode returns to a clean login form without stale inline errors.
 */
private fun leaveVerifyPending(viewModel: AuthViewModel) {
    viewModel.clearVerifyPending()
    viewModel.clearError()
    viewModel.updateForm { it.copy(registerMode = false, authAttempted = false) }
}

/**
 * Only the forgot-password field is updated. The login email stays as it was.
 */
private fun onFieldEdited(viewModel: AuthViewModel, value: String) {
    viewModel.updateForm { it.copy(forgotEmail = value) }
}

private fun sendForgotPassword(viewModel: AuthViewModel, forgotEmail: String, email: String) {
    val target = forgotEmail.ifBlank { email }
    viewModel.forgotPassword(target)
}

/**
 * Leaving the forgot panel resets the sent flag and error so the next visit starts in the request
 * state.
 */
private fun onForgotDismissed(viewModel: AuthViewModel) {
    viewModel.updateForm { it.copy(forgotMode = false) }
    viewModel.clearForgotSent()
    viewModel.clearError()
}
// ---------- Handlers ----------

// -- Language --

fun onLanguageSelected(viewModel: AuthViewModel, lang: GuideLanguage) {
    // Updates both the form language, which selects the legal and opt-in links, and the app's UI
    // language in one step.
    viewModel.updateForm { it.copy(registerLanguage = lang.code) }
    viewModel.setUiLanguage(lang.code)
}

// -- Display name --

fun onDisplayNameChanged(viewModel: AuthViewModel, value: String) {
    viewModel.updateForm { it.copy(displayName = value) }
}

// -- Email --

fun onEmailChangeRequest(viewModel: AuthViewModel, form: State<AuthFormUiState>, value: String) {
    // A locked email cannot be edited
    if (!readForm(form).emailLocked) {
        viewModel.updateForm { it.copy(email = value) }
    }
}

// -- Password --

fun onPasswordChanged(viewModel: AuthViewModel, value: String) {
    viewModel.updateForm { it.copy(password = value) }
}

// -- Password visibility --

@Composable
fun passwordToggleButton(viewModel: AuthViewModel, passwordVisible: Boolean) {
    // The click lambda is remembered per view model so the same instance is reused. It flips the
    // flag from the form passed into updateForm, not from the passwordVisible parameter, so quick
    // taps toggle from the latest value.
    IconButton(
        onClick = remember(viewModel) { { viewModel.updateForm { it.copy(passwordVisible = !it.passwordVisible) } } }
    ) {
        // Shows the "hide" icon while the password is visible and the "show" icon while it is
        // masked.
        Icon(
            imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = null,
            tint = BrandColors.gold
        )
    }
}

// ---------- IME ----------

fun KeyboardActionScope.onImeAction(
    registerMode: Boolean,
    viewModel: AuthViewModel,
    scope: CoroutineScope,
    email: String,
    password: String,
    displayName: String,
    termsAccepted: Boolean,
    marketingOptIn: Boolean,
    productImprovementOptIn: Boolean,
    analyticsOptIn: Boolean,
    registerLanguage: String,
    context: Context,
    errDisplayNameMin: String,
    errDisplayNameMax: String,
    errAcceptTerms: String,
    errEnterEmail: String,
    errValidEmail: String,
    form: State<AuthFormUiState>,
    snackbarHostState: SnackbarHostState,
    errEnterPassword: String
) {
    // The keyboard's Done on the password field follows the same branches as the submit button:
    // register mode validates and sends the sign-up form, otherwise the login pair.
    if (registerMode) {
        submitRegister(
            viewModel, scope, email, password, displayName,
            termsAccepted, marketingOptIn, productImprovementOptIn, analyticsOptIn,
            registerLanguage, context,
            errDisplayNameMin, errDisplayNameMax, errAcceptTerms, errEnterEmail, errValidEmail,
            form, snackbarHostState
        )
    } else {
        submitLogin(
            viewModel, scope, email, password,
            errEnterPassword, errEnterEmail, errValidEmail,
            context, snackbarHostState
        )
    }
}

// ---------- Terms ----------

fun onTermsChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(termsAccepted = checked) }
}

/**
 * Opens the terms or privacy link from TermsCheckboxRow in a custom tab.
 */
fun openFirstLink(context: Context, url: String) = openCustomTab(context, url)

// ---------- Marketing ----------

fun onMarketingChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(marketingOptIn = checked) }
}

fun onProductImprovementChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(productImprovementOptIn = checked) }
}

/**
 * Opens the product-improvement info link in a custom tab.
 */
fun openSecondLink(context: Context, url: String) = openCustomTab(context, url)

fun onAnalyticsChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(analyticsOptIn = checked) }
}

/**
 * Opens the analytics info link in a custom tab.
 */
fun openThirdLink(context: Context, url: String) = openCustomTab(context, url)

// ---------- Submit ----------

fun onSubmitClick(
    registerMode: Boolean,
    viewModel: AuthViewModel,
    scope: CoroutineScope,
    email: String,
    password: String,
    displayName: String,
    termsAccepted: Boolean,
    marketingOptIn: Boolean,
    productImprovementOptIn: Boolean,
    analyticsOptIn: Boolean,
    registerLanguage: String,
    context: Context,
    errDisplayNameMin: String,
    errDisplayNameMax: String,
    errAcceptTerms: String,
    errEnterEmail: String,
    errValidEmail: String,
    form: State<AuthFormUiState>,
    snackbarHostState: SnackbarHostState,
    errEnterPassword: String
) {
    // Submit button handler. It chooses between register and login validation paths exactly as
    // onImeAction does.
    if (registerMode) {
        submitRegister(
            viewModel, scope, email, password, displayName,
            termsAccepted, marketingOptIn, productImprovementOptIn, analyticsOptIn,
            registerLanguage, context,
            errDisplayNameMin, errDisplayNameMax, errAcceptTerms, errEnterEmail, errValidEmail,
            form, snackbarHostState
        )
    } else {
        submitLogin(
            viewModel, scope, email, password,
            errEnterPassword, errEnterEmail, errValidEmail,
            context, snackbarHostState
        )
    }
}

/**
 * isBusy reads the State during composition, so this label recomposes when busy changes. A fixed
 * 22dp spinner replaces the text while a request runs.
 */
@Composable
fun RowScope.submitButtonLabel(registerMode: Boolean, busy: State<Boolean>) {
    if (isBusy(busy)) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            if (registerMode) stringResource(R.string.auth_create_account) else stringResource(R.string.auth_log_in),
            fontFamily = jost,
            fontWeight = FontWeight.Medium,
            fontSize = 16.sp
        )
    }
}

// ---------- Forgot password ----------

fun onForgotPassword(viewModel: AuthViewModel, email: String) {
    // Seeds the forgot field with whatever is typed in the login email. It clears a previous sent
    // flag and error so the panel opens in its request state.
    viewModel.updateForm { it.copy(forgotMode = true, forgotEmail = email) }
    viewModel.clearForgotSent()
    viewModel.clearError()
}

// ---------- Back toggle ----------

fun onBackToggle(viewModel: AuthViewModel) {
    // Flips between login and register. It also unlocks the email field. authAttempted is left as
    // it is, so inline errors stay visible after switching if a submit was already tried.
    viewModel.clearError()
    viewModel.updateForm { it.copy(registerMode = !it.registerMode, emailLocked = false) }
}

@Composable
fun RowScope.backToggleLabel(registerMode: Boolean) {
    // Names the other mode: in register mode it offers going back to login, otherwise creating an
    // account.
    Text(
        if (registerMode) stringResource(R.string.auth_back_to_login) else stringResource(R.string.auth_create_account),
        fontFamily = jost,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp
    )
}

/** Marks the send attempted and sends, unless the address is blank or malformed (then a snackbar says so). */
internal fun trySend(
    scope: kotlinx.coroutines.CoroutineScope,
    onSend: () -> Unit,
    attempted: MutableState<Boolean>,
    email: String,
    errEnterEmail: String,
    errValidEmail: String,
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    // Set before validation, so a failed attempt still counts as attempted.
    attempted.value = true
    when {
        email.isBlank() -> {
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = errEnterEmail,
                    actionLabel = context.getString(R.string.auth_biometric_enroll_dismiss),
                    duration = SnackbarDuration.Short,
                )
            }
        }
        !email.contains("@") || !email.contains(".") -> {
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = errValidEmail,
                    actionLabel = context.getString(R.string.auth_biometric_enroll_dismiss),
                    duration = SnackbarDuration.Short,
                )
            }
        }
        else -> onSend()
    }
}

/**
 * Two states switched by sent. Before sending, it shows the email field, inline error and send
 * button. After sending, it shows only the confirmation text, any error and the back button.
 */
@Composable
private fun ForgotPasswordPanel(
    sent: Boolean,
    email: String,
    onEmailChange: (String) -> Unit,
    busy: Boolean,
    emailErr: String?,
    errEnterEmail: String,
    errValidEmail: String,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHostState: SnackbarHostState,
    onSend: () -> Unit,
    error: String?,
    onBackToLogin: () -> Unit,
) {
    // Handed to trySend, which sets it on each send attempt. It lives only while this panel stays
    // composed.
    val attemptedState = remember { mutableStateOf(false) }
    var attempted by attemptedState
    // Put into the sent confirmation when the forgot email is blank, so the format argument is
    // never empty.
    val forgotEmailFallback = "your email"

    // Validates the address, surfacing problems in a snackbar, before sending.
    fun trySend() =
        trySend(scope, onSend, attemptedState, email, errEnterEmail, errValidEmail, context, snackbarHostState)

    // This panel brings its own scaffold, unlike VerifyPendingPanel, which relies on the caller's.
    DarkLoginScaffold {
        Spacer(Modifier.height(48.dp))
        Text(
            stringResource(
                if (sent) R.string.auth_forgot_sent_title else R.string.auth_forgot_title,
            ),
            color = Color.White,
            fontSize = 28.sp,
            fontFamily = cormorantGaramond,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // Gold body copy for both states.
        Text(
            if (sent) {
                // The confirmation names the address the request was made for.
                stringResource(R.string.auth_forgot_sent_body, email.ifBlank { forgotEmailFallback })
            } else {
                stringResource(R.string.auth_forgot_body)
            },
            modifier = Modifier.padding(horizontal = 8.dp),
            color = BrandColors.gold,
            fontSize = 14.sp,
            fontFamily = jost,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
        // The input and its inline error are only needed before the request is sent.
        if (!sent) {
            Spacer(Modifier.height(24.dp))
            DarkLoginField(
                value = email,
                onValueChange = onEmailChange,
                hint = stringResource(R.string.login_email_hint),
                enabled = !busy,
                isError = emailErr != null,
                leading = ComposableSingletonsAuthScreen.`lambda$1232460176`,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (!busy) {
                            // Ignored while busy, matching the disabled send button, so Done
                            // cannot start a second request.
                            trySend()
                        }
                    },
                ),
            )
            if (emailErr != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    emailErr,
                    color = BrandColors.errorSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The view model's error is shown in both states, below the field or below the
        // confirmation text.
        if (error != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                error,
                color = BrandColors.errorSoft,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(24.dp))
        // CTA only renders before the email is sent.
        if (!sent) {
            // Uses a reference to the local trySend, so the button and the keyboard's Done share
            // one validation path.
            Button(
                onClick = ::trySend,
                enabled = !busy,
                shape = LoginButtonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandColors.gold,
                    contentColor = Color.White,
                    disabledContainerColor = BrandColors.gold.copy(alpha = 0.4f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f),
                ),
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(R.string.auth_forgot_send),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = jost,
                    )
                }
            }
        }
        // Disabled while busy so the panel cannot be left mid-request.
        TextButton(onClick = onBackToLogin, enabled = !busy, content = ComposableSingletonsAuthScreen.`lambda$-2011907144`)
    }
}



/**
 * Emits its children straight into the caller's column with no container of its own, so spacing
 * comes only from its Spacers.
 */
@Composable
private fun VerifyPendingPanel(
    email: String,
    reviewPending: Boolean,
    mailHint: String?,
    error: String?,
    busy: Boolean,
    onResend: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    Spacer(Modifier.height(48.dp))
    Text(
        text = stringResource(R.string.auth_verify_title),
        color = Color.White,
        fontSize = 28.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = cormorantGaramond,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        text = stringResource(R.string.auth_verify_body, email),
        color = BrandColors.gold,
        fontSize = 14.sp,
        fontFamily = jost,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
        modifier = Modifier.padding(horizontal = 8.dp),
    )
    // Extra line shown when the pending state's signup review is "pending", in any letter case.
    if (reviewPending) {
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.auth_verify_then_review),
            color = BrandColors.gold,
            fontSize = 14.sp,
            fontFamily = jost,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
    // The mail hint uses the error color. Null or blank hints are skipped.
    if (!mailHint.isNullOrBlank()) {
        Spacer(Modifier.height(12.dp))
        Text(
            text = mailHint,
            color = BrandColors.errorSoft,
            fontSize = 14.sp,
            fontFamily = jost,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
    }
    // The error is not repeated when it is the same text as the mail hint.
    if (error != null && error != mailHint) {
        Spacer(Modifier.height(12.dp))
        Text(
            text = error,
            color = BrandColors.errorSoft,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
    Spacer(Modifier.height(24.dp))
    // Resends the verification mail. It sets no disabled colors, so the button library's defaults
    // apply while busy.
    Button(
        onClick = onResend,
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = LoginButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandColors.gold,
            contentColor = Color.White,
        ),
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                stringResource(R.string.auth_verify_resend),
                fontWeight = FontWeight.Medium,
                fontFamily = jost,
            )
        }
    }
    TextButton(
        onClick = onBackToLogin,
        enabled = !busy,
    ) {
        Text(stringResource(R.string.auth_back_to_login))
    }
}
/**
 * Terms acceptance row: a checkbox and a sentence with two tappable links. An optional error sits
 * beneath, indented under the text.
 */
@Composable
private fun TermsCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    termsUrl: String,
    privacyUrl: String,
    onOpenUrl: (String) -> Unit,
    enabled: Boolean,
    error: String? = null
) {
    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = authCheckboxColors()
            )
            
            // Remembered per URL and callback so the link annotation keeps the same listener
            // across recompositions. A blank terms URL makes the link do nothing.
            val termsListener = remember(termsUrl, onOpenUrl) {
                LinkInteractionListener {
                    if (termsUrl.isNotBlank()) onOpenUrl(termsUrl)
                }
            }
            val privacyListener = remember(privacyUrl, onOpenUrl) {
                LinkInteractionListener {
                    onOpenUrl(privacyUrl)
                }
            }

            // buildAnnotatedString is inline, so stringResource can be called inside it during
            // composition. The string is rebuilt on each recomposition.
            val annotated = buildAnnotatedString {
                append(stringResource(R.string.auth_terms_prefix))
                append(" ")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "terms",
                        linkInteractionListener = termsListener
                    )
                ) {
                    withStyle(
                        SpanStyle(
                            color = BrandColors.gold,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(stringResource(R.string.auth_terms_link))
                    }
                }
                append(" ")
                append(stringResource(R.string.auth_terms_and))
                append(" ")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "privacy",
                        linkInteractionListener = privacyListener
                    )
                ) {
                    withStyle(
                        SpanStyle(
                            color = BrandColors.gold,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(stringResource(R.string.auth_privacy_link))
                    }
                }
            }

            // The row aligns to the top, so this top padding brings the first text line level with
            // the checkbox. The weight lets the text wrap in the remaining width.
            Text(
                text = annotated,
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 12.dp),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                fontFamily = jost,
                lineHeight = 18.sp,
                textAlign = TextAlign.Start
            )
        }
        
        // The 48dp start padding matches the checkbox's minimum touch width, so the error lines up
        // under the label text.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, end = 4.dp, bottom = 4.dp),
                color = BrandColors.errorSoft,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Start
            )
        }
    }
}
/**
 * Plain marketing opt-in with no link, so the label is centered on the checkbox rather than
 * top-aligned.
 */
@Composable
private fun MarketingCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = authCheckboxColors(),
        )
        Text(
            text = stringResource(R.string.auth_marketing_opt_in),
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            fontFamily = jost,
        )
    }
}

/**
 * Opt-in checkbox for product improvement, with a clickable "more info" link
 * that opens [moreInfoUrl] when it is not blank.
 */
@Composable
private fun ProductImprovementCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    moreInfoUrl: String,
    onOpenUrl: (String) -> Unit,
    enabled: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = authCheckboxColors(),
        )
        // Remembered per URL and callback. A blank URL turns the link into a no-op.
        val onMoreInfoClick = remember(moreInfoUrl, onOpenUrl) {
            LinkInteractionListener {
                if (moreInfoUrl.isNotBlank()) onOpenUrl(moreInfoUrl)
            }
        }
        val label = buildAnnotatedString {
            append(stringResource(R.string.auth_product_improvement_opt_in))
            append(" ")
            withLink(
                LinkAnnotation.Clickable(
                    tag = "more",
                    linkInteractionListener = onMoreInfoClick,
                ),
            ) {
                withStyle(
                    SpanStyle(
                        color = BrandColors.gold,
                        textDecoration = TextDecoration.Underline,
                    ),
                ) {
                    append(stringResource(R.string.auth_product_improvement_more_info))
                }
            }
        }
        // Same top padding and weight as the terms row, so the wrapped label lines up with the
        // checkbox.
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(top = 12.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            fontFamily = jost,
            lineHeight = 18.sp,
        )
    }
}
// Analytics opt-in checkbox row with a tappable "more info" link.
@Composable
private fun AnalyticsOptInCheckboxRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    moreInfoUrl: String,
    onOpenUrl: (String) -> Unit,
    enabled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = authCheckboxColors(),
            enabled = enabled
        )
        // Remembered per URL and callback. Tapping does nothing when the analytics URL is blank.
        val moreInfoListener = remember(moreInfoUrl, onOpenUrl) {
            LinkInteractionListener {
                if (moreInfoUrl.isNotBlank()) onOpenUrl(moreInfoUrl)
            }
        }
        val annotatedText = buildAnnotatedString {
            append(stringResource(R.string.auth_analytics_opt_in))
            append(" ")
            withLink(LinkAnnotation.Clickable(tag = "more", linkInteractionListener = moreInfoListener)) {
                withStyle(
                    SpanStyle(
                        color = BrandColors.gold,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    // Uses the same "more info" link text as the product-improvement row.
                    append(stringResource(R.string.auth_product_improvement_more_info))
                }
            }
        }
        Text(
            text = annotatedText,
            modifier = Modifier
                .weight(1f)
                .padding(top = 12.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 13.sp,
            fontFamily = jost,
            lineHeight = 18.sp
        )
    }
}

/**
 * One checkbox palette for all four consent rows: gold box, dimmer gold when unchecked, navy
 * checkmark.
 */
@Composable
private fun authCheckboxColors(): CheckboxColors = CheckboxDefaults.colors(
    checkedColor = BrandColors.gold,
    uncheckedColor = BrandColors.gold.copy(alpha = 0.6f),
    checkmarkColor = BrandColors.navy
)
// Dark login scaffold: a navy background with two parallax-shifted images,
// and a scrollable column for the login content that is laid out above the
// on-screen keyboard.
@Composable
private fun DarkLoginScaffold(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Max displacement is used in full for the bottom image; the top image
    // moves less (parallax) so the levels read as depth.
    val tilt by rememberLoginTiltOffset()
    // Density converts the dp maximum into pixels for the graphicsLayer translations.
    val density = LocalDensity.current
    val maxPx = with(density) { LoginParallaxMax.toPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LoginNavy),
    ) {
        // TOP: artwork filling the width and anchored to the top.
        Image(
            painter = painterResource(R.drawable.login_bg_top),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .graphicsLayer {
                    // tilt is a delegated State read inside the graphicsLayer block, so each
                    // sensor update only re-runs this layer block instead of recomposing the
                    // scaffold. Example: tilt (0.5, 0.2) with maxPx 36 moves this image by 9.9px
                    // and 3.24px.
                    val (dx, dy) = tilt
                    translationX = dx * maxPx * 0.55f
                    translationY = dy * maxPx * 0.45f
                    // Faint zoom so the parallax doesn't reveal the navy
                    // background on the opposite edge when the tilt swings.
                    scaleX = 1.08f
                    scaleY = 1.08f
                },
            contentScale = ContentScale.FillWidth,
            alignment = Alignment.TopCenter,
        )

        // BOTTOM: artwork filling the width and anchored to the bottom.
        // It moves the most of the two layers so there's definite depth
        // between the layer behind and the one in front.
        Image(
            painter = painterResource(R.drawable.login_bg_bottom),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .graphicsLayer {
                    // Same tilt (0.5, 0.2) with maxPx 36 moves this image by 18px and 6.12px,
                    // about double the top layer's shift.
                    val (dx, dy) = tilt
                    translationX = dx * maxPx
                    translationY = dy * maxPx * 0.85f
                    // On a 360dp-wide image, a 1.10 scale adds 18dp past each side, the same as
                    // the full horizontal shift at tilt ±1.
                    scaleX = 1.10f
                    scaleY = 1.10f
                },
            contentScale = ContentScale.FillWidth,
            alignment = Alignment.BottomCenter,
        )

        // All layout goes through BoxWithConstraints so the form column can
        // read the parent's `maxHeight` for `heightIn(min = maxHeight)`. That
        // constraint lets the column expand to fill the available space, so
        // its vertical arrangement takes effect.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                // `imePadding` trims the layout bottom when the on-screen
                // keyboard animates in, which forces the column below to
                // re-measure and (with `heightIn(min = maxHeight)`) fit
                // the new smaller available height.
                .imePadding(),
        ) {
            // When the keyboard is open, anchor content to the BOTTOM so the
            // form lands just above the IME and the upper content scrolls
            // out of view via the verticalScroll viewport. With the keyboard
            // closed the content stays vertically centered.
            val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
            // Any non-zero bottom inset means the keyboard is at least partly shown, including
            // while it animates in or out.
            val imeOpen = imeBottom > 0

            // heightIn(min = maxHeight) makes the column at least as tall as the viewport so
            // Center and Bottom have room to act. verticalScroll lets taller content scroll, and
            // the padding after it sits inside the scrolled content.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = if (imeOpen) Arrangement.Bottom else Arrangement.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp)
                    .padding(vertical = 16.dp),
            ) {
                content()
            }
        }
    }
}

/**
 * Device tilt for the login parallax, each axis in -1..1 (0 to 0 when the device is flat or has
 * no gravity sensor), read from the gravity sensor or, lacking it, the accelerometer.
 */
@Composable
private fun rememberLoginTiltOffset(): State<Pair<Float, Float>> {
    // The sensor listener writes into tilt from outside composition. Callers read it through the
    // returned State, so only readers of the value are invalidated.
    val context = LocalContext.current
    val tilt = remember { mutableStateOf(0f to 0f) }
    DisposableEffect(context) {
        // The safe cast and null-safe calls let a device without a sensor service or suitable
        // sensor keep the tilt at its initial (0, 0).
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sensors?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val g = SensorManager.GRAVITY_EARTH
                // The x axis is negated and scaled by gravity. The y axis is scaled and shifted by
                // 0.5. Both are clamped to -1..1. Example: x = -4.9 and y = 4.9 give roughly (0.5,
                // 0.0). y = 19.6 gives 1.5 before the clamp cuts it to 1.
                tilt.value = (-event.values[0] / g).coerceIn(-1f, 1f) to
                    (event.values[1] / g - 0.5f).coerceIn(-1f, 1f)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        // The listener is registered only when a sensor was found, at the UI update rate.
        if (sensor != null) sensors?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        // Unregisters when the effect leaves composition or the context key changes, so a new
        // context registers a fresh listener.
        onDispose { sensors?.unregisterListener(listener) }
    }
    return tilt
}

/**
 * M3 text-field colors tailored for the always-dark login palette: white text, gold caret
 * and borders, and the soft error color for the border when [isError] is set.
 */
@Composable
private fun darkLoginFieldColors(isError: Boolean): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = Color.White.copy(alpha = 0.4f),
    errorTextColor = Color.White,
    cursorColor = BrandColors.gold,
    unfocusedContainerColor = LoginFieldFill,
    focusedContainerColor = LoginFieldFill,
    disabledContainerColor = LoginFieldFill.copy(alpha = 0.4f),
    errorContainerColor = LoginFieldFill,
    errorCursorColor = BrandColors.gold,
    focusedBorderColor = if (isError) BrandColors.errorSoft else BrandColors.gold,
    unfocusedBorderColor = if (isError) BrandColors.errorSoft else BrandColors.gold.copy(alpha = 0.75f),
    disabledBorderColor = BrandColors.gold.copy(alpha = 0.35f),
    errorBorderColor = BrandColors.errorSoft,
    errorLeadingIconColor = BrandColors.gold,
    errorTrailingIconColor = BrandColors.gold,
    errorPlaceholderColor = LoginMuted,
)

@Composable
private fun DarkLoginField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The caller's modifier comes first, then fillMaxWidth, so every field spans the column.
    // Fields are single-line, so Enter triggers the IME action instead of adding a line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = {
            Text(
                text = hint,
                color = LoginMuted,
                fontFamily = jost,
                fontSize = 15.sp,
            )
        },
        leadingIcon = leading,
        trailingIcon = trailing,
        isError = isError,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = LoginFieldShape,
        colors = darkLoginFieldColors(isError),
    )
}

/** Muted rules on both sides of the "or continue" label. */
@Composable
private fun OrContinueDivider() {
    // The two weighted dividers share the space left by the label equally, keeping the label
    // centered.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LoginMuted.copy(alpha = 0.45f),
        )
        Text(
            text = stringResource(R.string.login_or_continue),
            modifier = Modifier.padding(horizontal = 12.dp),
            color = LoginMuted,
            fontFamily = jost,
            fontSize = 13.sp,
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LoginMuted.copy(alpha = 0.45f),
        )
    }
}
// Apple, Google, Facebook and Microsoft sign-in buttons; each is disabled while busy.
@Composable
private fun SocialLoginRow(
    busy: Boolean,
    googleEnabled: Boolean,
    appleEnabled: Boolean,
    facebookEnabled: Boolean,
    microsoftEnabled: Boolean,
    onGoogleClick: () -> Unit,
    onAppleClick: () -> Unit,
    onFacebookClick: () -> Unit,
    onMicrosoftClick: () -> Unit,
) {
    // One row of four circles. Each is enabled only when its provider is configured and no request
    // is running.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This icon is drawn at 32dp, while the others use SocialCircle's 22dp default.
            SocialCircle(
                iconRes = R.drawable.ic_social_apple,
                label = stringResource(R.string.login_apple_cd),
                iconSize = 32.dp,
                enabled = appleEnabled && !busy,
                onClick = onAppleClick,
            )
            SocialCircle(
                iconRes = R.drawable.ic_social_google,
                label = stringResource(R.string.login_google_cd),
                enabled = googleEnabled && !busy,
                onClick = onGoogleClick,
            )
            SocialCircle(
                iconRes = R.drawable.ic_social_facebook,
                label = stringResource(R.string.login_facebook_cd),
                enabled = facebookEnabled && !busy,
                onClick = onFacebookClick,
            )
            SocialCircle(
                iconRes = R.drawable.ic_social_microsoft,
                label = stringResource(R.string.login_microsoft_cd),
                enabled = microsoftEnabled && !busy,
                onClick = onMicrosoftClick,
            )
        }
    }
}

@Composable
private fun SocialCircle(
    iconRes: Int,
    label: String,
    iconSize: Dp = 22.dp,
    enabled: Boolean = false,
    onClick: () -> Unit = {},
) {
    // The alpha is applied before the clip and background, so a disabled circle dims as a whole,
    // border included. The clickable is disabled too, so taps are ignored.
    Box(
        modifier =
            Modifier
                .size(52.dp)
                .alpha(if (enabled) 1f else 0.42f)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.1f))
                .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is the content description, since the circle has no visible text.
        Image(
            painter = painterResource(iconRes),
            contentDescription = label,
            modifier = Modifier.size(iconSize),
        )
    }
}

/**
 * Emits logo, app name and tagline straight into the caller's column. It is used at the top of the
 * login/register form.
 */
@Composable
private fun AuthWordmark() {
    Spacer(Modifier.height(36.dp))
    Image(
        painter = painterResource(R.drawable.login_logo_column_dark),
        contentDescription = null,
        modifier = Modifier.size(width = 96.dp, height = 84.dp),
        contentScale = ContentScale.Fit,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = stringResource(R.string.app_name),
        color = Color.White,
        fontSize = 34.sp,
        fontFamily = cormorantGaramond,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(18.dp))
    Text(
        text = stringResource(R.string.brand_hero_line),
        modifier = Modifier.padding(horizontal = 12.dp),
        color = BrandColors.gold,
        fontSize = 14.sp,
        fontFamily = jost,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

@Composable
private fun AuthProgressBar(
    progressFraction: Float?,
    modifier: Modifier = Modifier,
) {
    // Without a known fraction, a fixed partial fill is shown.
    val fill = progressFraction?.coerceIn(0f, 1f) ?: 0.62f
    // The bar is determinate. For example, 1.4 is clamped to a full bar, -0.2 to an empty one, and
    // null shows the fixed partial fill.
    LinearProgressIndicator(
        progress = { fill },
        modifier =
            modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
        color = BrandColors.gold,
        trackColor = AuthProgressTrack,
    )
}

/**
 * Waiting screen for an account under signup review. It reuses the dark scaffold with a fixed
 * progress bar and a sign-out action.
 */
@Composable
fun SignupReviewWaitScreen(onSignOut: () -> Unit) {
    DarkLoginScaffold {
        SignupReviewWaitScreenContent(onSignOut = onSignOut)
    }
}
@Composable
private fun SignupReviewWaitScreenContent(
    onSignOut: () -> Unit,
) {
    Spacer(Modifier.height(48.dp))
    Text(
        text = stringResource(R.string.auth_signup_review_title),
        color = Color.White,
        fontSize = 28.sp,
        fontFamily = cormorantGaramond,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(
        text = stringResource(R.string.auth_signup_review_body),
        modifier = Modifier.padding(horizontal = 8.dp),
        color = BrandColors.gold,
        fontSize = 14.sp,
        fontFamily = jost,
        lineHeight = 20.sp,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(28.dp))
    // A fixed fraction: the bar shows steady partial progress and never moves.
    AuthProgressBar(progressFraction = 0.62f)
    Spacer(Modifier.height(24.dp))
    TextButton(onClick = onSignOut) {
        Text(
            stringResource(R.string.profile_sign_out),
            color = Color.White,
            fontFamily = jost,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
        )
    }
}

/** Full-screen loading screen with the logo, a progress bar and optional message, detail and footnote. */
@Composable
fun AuthLoadingScreen(
    message: String? = null,
    detail: String? = null,
    footnote: String? = null,
    progressFraction: Float? = null,
) {
    // Unlike the scaffold screens, this one has a plain navy background with no parallax or
    // scrolling, and its column is centered in the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginNavy),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_column_mark),
                contentDescription = null,
                modifier = Modifier.size(88.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = Color.White,
                fontSize = 28.sp,
                fontFamily = cormorantGaramond,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            AuthProgressBar(progressFraction = progressFraction)
            // Each optional line appears only when non-blank. Its spacer sits inside the same
            // check, so missing lines leave no extra gap.
            if (!message.isNullOrBlank()) {
                Spacer(Modifier.height(20.dp))
                Text(
                    text = message,
                    color = BrandColors.gold,
                    fontSize = 14.sp,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
            }
            if (!detail.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = detail,
                    color = Color.White.copy(alpha = 0.72f),
                    fontSize = 12.sp,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
            }
            if (!footnote.isNullOrBlank()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = footnote,
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    fontFamily = jost,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
/**
 * Main column content of the auth screen: credential fields with their validation
 * messages, register-only consents, submit and secondary buttons, and social sign-in.
 */
@Composable
private fun AuthFormContent(
    registerMode: Boolean,
    registerLanguage: String,
    viewModel: AuthViewModel,
    displayNameErr: String?,
    displayName: String,
    emailErr: String?,
    email: String,
    form: State<AuthFormUiState>,
    passwordErr: String?,
    passwordVisible: Boolean,
    errEnterEmail: String,
    errValidEmail: String,
    context: Context,
    password: String,
    errDisplayNameMin: String,
    errDisplayNameMax: String,
    termsAccepted: Boolean,
    errAcceptTerms: String,
    scope: CoroutineScope,
    marketingOptIn: Boolean,
    productImprovementOptIn: Boolean,
    analyticsOptIn: Boolean,
    errEnterPassword: String,
    termsUrl: String,
    privacyUrl: String,
    termsErr: String?,
    biometricHardwareAvailable: Boolean,
    emailMatchesBiometric: Boolean,
    activity: FragmentActivity?,
    biometricPromptTitle: String,
    biometricPromptSubtitle: String,
    biometricCancelLabel: String,
    busy: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    error: State<String?>,
) {
    AuthWordmark()
    Spacer(Modifier.height(40.dp))
    // Register mode adds the language picker and display name above the shared email and password
    // fields.
    if (registerMode) {
        // Picking a language updates both the form's register language and the UI language. The
        // picker is disabled while busy.
        SearchableLanguageSelect(
            registerLanguage,
            !busy.value,
            { language: GuideLanguage -> onLanguageSelected(viewModel, language) },
            LanguageSelectAppearance.DarkLogin,
            testTag = "auth_language",
        )
        Spacer(Modifier.height(12.dp))
        DarkLoginField(
            value = displayName,
            hint = stringResource(R.string.auth_display_name_hint),
            enabled = !busy.value,
            isError = displayNameErr != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            modifier = Modifier.testTag("auth_display_name"),
            onValueChange = { onDisplayNameChanged(viewModel, it) },
            leading = ComposableSingletonsAuthScreen.`lambda$636153040`,
        )
        displayNameErr?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = BrandColors.errorSoft, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
    }
    // Disabled while busy or when the form locks the email. onEmailChangeRequest also ignores
    // edits while locked.
    DarkLoginField(
        value = email,
        hint = stringResource(R.string.login_email_hint),
        enabled = !busy.value && !form.value.emailLocked,
        isError = emailErr != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        modifier = Modifier.testTag("auth_email"),
        onValueChange = { onEmailChangeRequest(viewModel, form, it) },
        leading = ComposableSingletonsAuthScreen.`lambda$-1160974197`,
    )
    emailErr?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = BrandColors.errorSoft, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(12.dp))
    // The hint tells the user when the password may be left empty. The field is masked unless
    // passwordVisible is set.
    DarkLoginField(
        value = password,
        hint =
            stringResource(
                if (form.value.passwordOptional) {
                    R.string.login_password_optional_hint
                } else {
                    R.string.login_password_hint
                },
            ),
        enabled = !busy.value,
        isError = passwordErr != null,
        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions =
            KeyboardActions(
                onDone = {
                    onImeAction(
                        registerMode,
                        viewModel,
                        scope,
                        email,
                        password,
                        displayName,
                        termsAccepted,
                        marketingOptIn,
                        productImprovementOptIn,
                        analyticsOptIn,
                        registerLanguage,
                        context,
                        errDisplayNameMin,
                        errDisplayNameMax,
                        errAcceptTerms,
                        errEnterEmail,
                        errValidEmail,
                        form,
                        snackbarHostState,
                        errEnterPassword,
                    )
                },
            ),
        modifier = Modifier.testTag("auth_password"),
        onValueChange = { onPasswordChanged(viewModel, it) },
        leading = ComposableSingletonsAuthScreen.`lambda$-1452620428`,
        trailing = { passwordToggleButton(viewModel, passwordVisible) },
    )
    // Inline password error, non-null only after a submit attempt.
    passwordErr?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = BrandColors.errorSoft, style = MaterialTheme.typography.bodySmall)
    }
    // Consent rows appear only in register mode. The opt-in links follow the selected register
    // language.
    if (registerMode) {
        Spacer(Modifier.height(12.dp))
        TermsCheckboxRow(
            termsAccepted,
            { onTermsChecked(viewModel, it) },
            termsUrl,
            privacyUrl,
            { openFirstLink(context, it) },
            !busy.value,
            termsErr,
        )
        MarketingCheckboxRow(
            marketingOptIn,
            { onMarketingChecked(viewModel, it) },
            !busy.value,
        )
        ProductImprovementCheckboxRow(
            productImprovementOptIn,
            { onProductImprovementChecked(viewModel, it) },
            SiteUrls.privacyProductImprovement(registerLanguage),
            { openSecondLink(context, it) },
            !busy.value,
        )
        AnalyticsOptInCheckboxRow(
            analyticsOptIn,
            { onAnalyticsChecked(viewModel, it) },
            SiteUrls.privacyAppAnalytics(registerLanguage),
            { openThirdLink(context, it) },
            !busy.value,
        )
    }
    // Request error from the view model, shown centered above the submit button.
    if (error.value != null) {
        Spacer(Modifier.height(12.dp))
        Text(
            error.value!!,
            Modifier.fillMaxWidth(),
            color = BrandColors.errorSoft,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(20.dp))
    // Disabled while busy. Its label swaps to a spinner through submitButtonLabel.
    Button(
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("auth_submit"),
        shape = LoginButtonShape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = BrandColors.gold,
                contentColor = Color.White,
                disabledContainerColor = BrandColors.gold.copy(alpha = 0.4f),
                disabledContentColor = Color.White.copy(alpha = 0.7f),
            ),
        onClick = {
            onSubmitClick(
                registerMode,
                viewModel,
                scope,
                email,
                password,
                displayName,
                termsAccepted,
                marketingOptIn,
                productImprovementOptIn,
                analyticsOptIn,
                registerLanguage,
                context,
                errDisplayNameMin,
                errDisplayNameMax,
                errAcceptTerms,
                errEnterEmail,
                errValidEmail,
                form,
                snackbarHostState,
                errEnterPassword,
            )
        },
    ) {
        submitButtonLabel(registerMode, busy)
    }
    // The biometric button needs login mode, hardware, an email matching the stored biometric
    // account, and a FragmentActivity host.
    if (!registerMode && biometricHardwareAvailable && emailMatchesBiometric && activity != null) {
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = LoginButtonShape,
            border = BorderStroke(1.5.dp, BrandColors.gold),
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = Color.White,
                    disabledContentColor = Color.White.copy(alpha = 0.4f),
                ),
            onClick = {
                showBiometricUnlockPrompt(
                    activity,
                    viewModel,
                    biometricPromptTitle,
                    biometricPromptSubtitle,
                    biometricCancelLabel,
                )
            },
            content = ComposableSingletonsAuthScreen.`lambda$-951764353`,
        )
    }
    // Forgot password is offered only in login mode. It carries the typed email into the forgot
    // panel.
    if (!registerMode) {
        TextButton(
            enabled = !busy.value,
            modifier = Modifier.padding(top = 2.dp),
            onClick = { onForgotPassword(viewModel, email) },
            content = ComposableSingletonsAuthScreen.`lambda$-22675085`,
        )
    }
    Spacer(Modifier.height(12.dp))
    // Switches between login and register. Its label always names the other mode.
    OutlinedButton(
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("auth_register_toggle"),
        shape = LoginButtonShape,
        border = BorderStroke(1.5.dp, BrandColors.gold),
        colors =
            ButtonDefaults.outlinedButtonColors(
                contentColor = Color.White,
                disabledContentColor = Color.White.copy(alpha = 0.4f),
            ),
        onClick = { onBackToggle(viewModel) },
    ) {
        backToggleLabel(registerMode)
    }
    Spacer(Modifier.height(22.dp))
    OrContinueDivider()
    Spacer(Modifier.height(16.dp))
    // Provider availability is queried on each composition. Each click does nothing when there is
    // no FragmentActivity host.
    SocialLoginRow(
        busy.value,
        viewModel.googleSignInConfigured(),
        viewModel.appleSignInConfigured(),
        viewModel.facebookSignInConfigured(),
        viewModel.microsoftSignInConfigured(),
        { activity?.let(viewModel::signInWithGoogle) },
        { activity?.let(viewModel::signInWithApple) },
        { activity?.let(viewModel::signInWithFacebook) },
        { activity?.let(viewModel::signInWithMicrosoft) },
    )
    Spacer(Modifier.height(48.dp))
}
