package com.lanvotia.anyaudioguide.ui.auth

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.EmailAddressPolicy
import com.lanvotia.anyaudioguide.data.auth.LegalDto
import com.lanvotia.anyaudioguide.ui.security.showBiometricCryptoPrompt
import com.lanvotia.anyaudioguide.ui.util.passwordPolicyMessage
import com.lanvotia.anyaudioguide.viewmodel.AuthFormUiState
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import com.lanvotia.anyaudioguide.viewmodel.VerifyPendingState
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            // A suggested correction is returned as an error, so a well-formed address with a
            // suggestion still blocks submit.
            context.getString(R.string.auth_error_email_did_you_mean, it)
        }
    }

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
        // The password policy is checked only when the form says a password is required; otherwise
        // registration goes ahead without a password check.
        !readForm(form).passwordOptional -> passwordPolicyMessage(context, password)
        else -> null
    } ?: when {
        // The name is measured after trimming, so "  a  " counts as 1 character and fails, while
        // 40 letters with surrounding spaces pass.
        displayName.trim().length < 2 -> errDisplayNameMin
        displayName.trim().length > 40 -> errDisplayNameMax
        !termsAccepted -> errAcceptTerms
        else -> null
    }
}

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
    // This is set before validation so that the fields can show their errors even when the submit
    // is rejected.
    viewModel.updateForm { it.copy(submitAttempted = true) }
    // The return inside let leaves submitLogin itself, so signIn is never called while an error
    // exists.
    loginError(password, errEnterPassword, email, errEnterEmail, errValidEmail, context)?.let {
        scope.launch { snackbarHostState.showSnackbar(it) }
        return
    }
    viewModel.signIn(email, password)
}

private fun showBiometricUnlockPrompt(
    activity: FragmentActivity?,
    viewModel: AuthViewModel,
    biometricPromptTitle: String,
    biometricPromptSubtitle: String,
    biometricCancelLabel: String,
) {
    val act = activity ?: return
    // Without an activity or a prepared cipher no prompt is shown and nothing is reported.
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
    viewModel.updateForm { it.copy(submitAttempted = true) }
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
    viewModel.onVerifyPendingScreenActive()
    // Pairs with the active call above, so the screen is marked inactive whenever it leaves
    // composition.
    return onDispose {
        viewModel.onVerifyPendingScreenInactive()
    }
}

private fun leaveVerifyPending(viewModel: AuthViewModel) {
    viewModel.clearVerifyPending()
    viewModel.clearError()
    // Clearing submitAttempted keeps the login form from showing errors before the next submit.
    viewModel.updateForm { it.copy(isRegister = false, submitAttempted = false) }
}

private fun onFieldEdited(viewModel: AuthViewModel, value: String) {
    viewModel.updateForm { it.copy(forgotEmail = value) }
}

private fun sendForgotPassword(viewModel: AuthViewModel, forgotEmail: String, email: String) {
    // A blank forgot-password field falls back to the email typed in the main form.
    val target = forgotEmail.ifBlank { email }
    viewModel.forgotPassword(target)
}

private fun onForgotDismissed(viewModel: AuthViewModel) {
    viewModel.updateForm { it.copy(showForgotDialog = false) }
    // The sent flag and error are cleared so the dialog starts fresh the next time it opens.
    viewModel.clearForgotSent()
    viewModel.clearError()
}
