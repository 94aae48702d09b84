package com.lanvotia.anyaudioguide.ui.auth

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

private val LoginNavy = Color(0xFF0A192F)
private val LoginMuted = Color(0xFF9AA8BC)
private val LoginFieldFill = Color(0x22FFFFFF)

private const val AuthSplashFill = 0.62f
private val LoginFieldShape = RoundedCornerShape(10.dp)
private val AuthProgressTrack = Color(0x29F7F3ED)
private val LoginButtonShape = RoundedCornerShape(10.dp)
private val LoginParallaxMax = 18.dp

@Composable
fun AuthScreen(viewModel: AuthViewModel = hiltViewModel()) {
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val legal by viewModel.legal.collectAsStateWithLifecycle()
    val verifyPending by viewModel.verifyPending.collectAsStateWithLifecycle()
    val infoMessage by viewModel.infoMessage.collectAsStateWithLifecycle()
    val forgotSent by viewModel.forgotSent.collectAsStateWithLifecycle()
    val preferLoginEmail by viewModel.preferLoginEmail.collectAsStateWithLifecycle()
    val biometricLoginEnabled by viewModel.biometricLoginEnabled.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This is null when the context is not a FragmentActivity. In that case the automatic
    // biometric prompt never runs.
    val activity = context as? FragmentActivity
    // Remembered without keys, so the hardware check runs once per composition lifetime and is not
    // re-read on recomposition.
    val biometricHardwareAvailable = remember {
        viewModel.biometricHardwareAvailable()
    }
    val biometricPromptTitle = stringResource(R.string.login_biometric_prompt_title)
    val biometricPromptSubtitle = stringResource(R.string.login_biometric_prompt_subtitle)
    val biometricCancelLabel = stringResource(R.string.auth_biometric_enroll_dismiss)
    val errEnterEmail = stringResource(R.string.settings_error_enter_email)
    val errValidEmail = stringResource(R.string.settings_error_valid_email)
    val errEnterPassword = stringResource(R.string.settings_error_enter_password)
    val errDisplayNameMin = stringResource(R.string.settings_error_display_name_min)
    val errDisplayNameMax = stringResource(R.string.settings_error_display_name_max)
    val errAcceptTerms = stringResource(R.string.auth_accept_terms)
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
    // Holds the normalised email that last triggered the automatic biometric prompt. It stays null
    // until the first prompt, and it is reset only when this composable leaves composition.
    var biometricAutoPromptedFor by remember { mutableStateOf<String?>(null) }
    val registerLanguage = form.registerLanguage
    // The localized site URL wins. The terms URL from legal is used only when SiteUrls returns a
    // blank string for this language.
    val termsUrl = remember(registerLanguage, legal.terms_url) {
        SiteUrls.terms(registerLanguage).ifBlank { legal.terms_url }
    }
    val privacyUrl = remember(registerLanguage, legal.privacy_url) {
        SiteUrls.privacy(registerLanguage).ifBlank { legal.privacy_url }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Recomputed only when email or the biometric flag changes, not on every recomposition.
    val emailMatchesBiometric = remember(email, biometricLoginEnabled) {
        biometricLoginEnabled && viewModel.matchesBiometricEmail(email)
    }

    // consumePreferLoginEmail returns null once the value has been taken. After that, relaunches
    // leave the form untouched. A value forces login mode with that email and leaves forgot mode.
    LaunchedEffect(preferLoginEmail) {
        val pref = viewModel.consumePreferLoginEmail() ?: return@LaunchedEffect
        viewModel.updateForm { current ->
            current.copy(registerMode = false, email = pref, forgotMode = false)
        }
    }

    // Copies the pending address into the login field, so the email is already filled in after
    // leaving the verify panel.
    LaunchedEffect(verifyPending) {
        if (verifyPending == null) return@LaunchedEffect
        viewModel.updateForm { current ->
            current.copy(email = verifyPending!!.email)
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, and only then is the message cleared.
    // If infoMessage changes first, this run is cancelled before clearing and the new message
    // takes over.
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
        // busy is read here but is not an effect key, so a change in busy alone never relaunches
        // the auto-prompt.
        if (registerMode || forgotMode || !biometricLoginEnabled || activity == null || busy) {
            return@LaunchedEffect
        }
        if (!viewModel.matchesBiometricEmail(email)) return@LaunchedEffect
        val key = email.trim().lowercase()
        if (key == biometricAutoPromptedFor) return@LaunchedEffect
        // Any change to email, mode, biometric flag or activity cancels this coroutine during the
        // 400 ms pause, so the prompt only appears once the email has stayed unchanged that long.
        delay(400)
        // The biometric email match is asked again after the pause, so a prompt is only shown if
        // the view model still reports a match.
        if (!viewModel.matchesBiometricEmail(email) || registerMode || forgotMode || busy) {
            return@LaunchedEffect
        }
        // The key is recorded before the prompt is shown, so a relaunch while the prompt is open
        // does not show it a second time. An attempt abandoned during the pause leaves the key
        // unset and can prompt later.
        biometricAutoPromptedFor = key
        showBiometricUnlockPrompt(
            activity,
            viewModel,
            biometricPromptTitle,
            biometricPromptSubtitle,
            biometricCancelLabel,
        )
    }

    // Field errors stay hidden until a submit has been attempted, so an untouched form shows no
    // red fields.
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
    val passwordErr = when {
        !authAttempted -> null
        // Registration checks the full password policy unless the form marks the password
        // optional. Login only rejects a blank password.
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
    val displayNameErr = when {
        !(registerMode && authAttempted) -> null
        // Length is measured after trimming and must be 2 to 40 characters. For example, " A "
        // trims to "A" (1 character) and gets the minimum-length error.
        displayName.trim().length < 2 -> errDisplayNameMin
        displayName.trim().length > 40 -> errDisplayNameMax
        else -> null
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val pending = verifyPending
        // Branch order sets priority: a pending verification hides both the forgot panel and the
        // login form, and forgot mode hides the login form.
        when {
            pending != null -> {
                // Keyed on the pending email, so a different address disposes the previous
                // registration and starts a new one.
                DisposableEffect(pending.email) {
                    verifyPendingDisposable(viewModel, this)
                }
                VerifyPendingPanel(
                    email = pending.email,
                    busy = busy,
                    error = error,
                    mailHint = pending.mailHint,
                    signupPending = pending.signupReview.equals("pending", ignoreCase = true),
                    onResend = { viewModel.resendVerification() },
                    onAction = { verifyPendingAction(viewModel) },
                )
            }
            forgotMode -> {
                ForgotPasswordPanel(
                    email = forgotEmail,
                    onEmailChange = { forgotEmailChanged(viewModel, it) },
                    busy = busy,
                    error = error,
                    forgotSent = forgotSent,
                    snackbarHostState = snackbarHostState,
                    onSubmit = { forgotSubmit(viewModel, forgotEmail, email) },
                    onBack = { forgotBack(viewModel) },
                )
            }
            else -> {
                DarkLoginScaffold(
                    modifier = Modifier.testTag("auth_root"),
                    content = {
                        authRootContent(
                            registerMode, registerLanguage, viewModel, displayNameErr,
                            displayName, emailErr, email, form, passwordErr, passwordVisible,
                            errEnterEmail, errValidEmail, context, password, errDisplayNameMin,
                            errDisplayNameMax, termsAccepted, errAcceptTerms, scope,
                            marketingOptIn, productImprovementOptIn, analyticsOptIn,
                            errEnterPassword, termsUrl, privacyUrl, termsErr,
                            biometricHardwareAvailable, emailMatchesBiometric, activity,
                            biometricPromptTitle, biometricPromptSubtitle, biometricCancelLabel,
                            busy, snackbarHostState, error,
                        )
                    },
                )
            }
        }

        // Declared after the panels inside the Box, so it draws on top of them, centred at the
        // bottom and 8 dp above the navigation bar.
        AppChromeSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 8.dp),
        )
    }
}

@Composable
private fun DarkLoginScaffold(
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
    content: @Composable () -> Unit,
) {
    // imePadding comes before verticalScroll, so the scroll viewport shrinks with the keyboard and
    // focused fields can scroll above it.
    Box(
        modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Total top gap is the status bar inset plus 74 dp, because the padding is applied
            // outside the fixed height.
            Spacer(Modifier.statusBarsPadding().height(74.dp))
            content()
            Spacer(Modifier.navigationBarsPadding().height(Spacing.lg))
        }
    }
}

@Composable
private fun LoginPrimaryButton(
    text: String,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
        Text(
            text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.4.sp,
        )
    }
}

@Composable
private fun VerifyPendingPanel(
    email: String,
    busy: Boolean,
    error: String?,
    mailHint: String,
    signupPending: Boolean,
    onResend: () -> Unit,
    onAction: () -> Unit,
) {
    val emphasis = LocalContentEmphasis.current
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = Spacing.md),
    ) {
        // The 48 dp spacer sits below the status bar inset plus Spacing.md of top padding.
        Box(Modifier.fillMaxWidth().statusBarsPadding().padding(top = Spacing.md)) {
            Spacer(Modifier.height(48.dp))
        }
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                mailHint,
                style = MaterialTheme.typography.bodyMedium,
                color = emphasis.subtle,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Spacing.xs))
            Text(
                email,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = emphasis.body,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Spacing.lg))
            Text(
                stringResource(R.string.login_verify_instruction),
                style = MaterialTheme.typography.bodyMedium,
                color = emphasis.body,
                textAlign = TextAlign.Center,
            )
            // This note is only shown when the signup review status is pending.
            if (signupPending) {
                Spacer(Modifier.height(Spacing.sm))
                TrText(
                    "Admin Freischaltung: Nach dem Bestaetigen prueft ein Administrator Ihre Registrierung. Sie werden per E-Mail informiert.",
                    style = MaterialTheme.typography.bodySmall,
                    color = AppColors.StatusWarning,
                    textAlign = TextAlign.Center,
                )
            }
        }

        error?.let {
            ErrorBanner(
                title = stringResource(R.string.error_generic),
                message = it,
                modifier = Modifier.padding(bottom = Spacing.md),
            )
        }

        TextButton(
            onClick = onResend,
            enabled = !busy,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            LoadingButtonLabel(
                text = stringResource(R.string.login_verify_resend),
                loading = busy,
                loadingText = stringResource(R.string.common_loading),
            )
        }

        LoginPrimaryButton(
            text = stringResource(R.string.login_verify_after_continue),
            enabled = !busy,
            accent = DarkTopBarBg,
            onClick = onAction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ForgotPasswordPanel(
    email: String,
    onEmailChange: (String) -> Unit,
    busy: Boolean,
    error: String?,
    forgotSent: Boolean,
    snackbarHostState: SnackbarHostState,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    val emphasis = LocalContentEmphasis.current
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = Spacing.md),
    ) {
        Spacer(Modifier.statusBarsPadding().height(Spacing.sm))
        TextButton(onClick = onBack) {
            Text(
                stringResource(R.string.auth_back_login),
                color = DarkTopBarBg,
            )
        }
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TrText(
                "Passwort senden",
                style = MaterialTheme.typography.bodyMedium,
                color = emphasis.subtle,
            )
            Spacer(Modifier.height(Spacing.lg))
            OutlinedTextField(
                value = email,
                onValueChange = onEmailChange,
                label = { Text(stringResource(R.string.auth_email)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The inline snackbar host is only added once the reset mail has been reported as
            // sent.
            if (forgotSent) {
                Spacer(Modifier.height(Spacing.md))
                AppChromeSnackbarHost(hostState = snackbarHostState)
            }
            error?.let {
                Spacer(Modifier.height(Spacing.sm))
                ErrorBanner(
                    title = stringResource(R.string.error_generic),
                    message = it,
                )
            }
            Spacer(Modifier.height(Spacing.lg))
            LoginPrimaryButton(
                text = stringResource(R.string.auth_submit_forgot),
                enabled = !busy && email.isNotBlank(),
                accent = DarkTopBarBg,
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
