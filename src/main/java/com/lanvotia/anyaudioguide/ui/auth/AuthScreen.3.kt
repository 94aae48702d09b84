package com.lanvotia.anyaudioguide.ui.auth

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost
import com.lanvotia.anyaudioguide.ui.util.openCustomTab
import com.lanvotia.anyaudioguide.viewmodel.AuthFormUiState
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope

// ---------- Handlers ----------

// -- Language --

fun onLanguageSelected(viewModel: AuthViewModel, lang: GuideLanguage) {
    // The same code is stored in the form and applied as the UI language, so the two stay matched.
    viewModel.updateForm { it.copy(selectedLanguage = lang.code) }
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
    IconButton(
        onClick = remember(viewModel) { { viewModel.updateForm { it.copy(passwordVisible = !it.passwordVisible) } } }
    ) {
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
    // This dispatch matches onSubmitClick, so the IME action and the button submit the same way.
    // Registration also gets the display name, the terms and opt-in flags, the language and the
    // form. Login gets only email, password and errEnterPassword.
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

fun openFirstLink(context: Context, url: String) = openCustomTab(context, url)

// ---------- Marketing ----------

fun onMarketingChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(marketingOptIn = checked) }
}

fun onProductImprovementChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(productImprovementOptIn = checked) }
}

fun openSecondLink(context: Context, url: String) = openCustomTab(context, url)

fun onAnalyticsChecked(viewModel: AuthViewModel, checked: Boolean) {
    viewModel.updateForm { it.copy(analyticsOptIn = checked) }
}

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
    // Keep this in step with onImeAction, which sends the same arguments the same way.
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

@Composable
fun RowScope.submitButtonLabel(registerMode: Boolean, busy: State<Boolean>) {
    // While busy, a spinner takes the label's place.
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
    // forgotEmail keeps the email as it was when the request was made, apart from the editable
    // email field.
    viewModel.updateForm { it.copy(showForgotSent = true, forgotEmail = email) }
    viewModel.clearForgotSent()
    viewModel.clearError()
}

// ---------- Back toggle ----------

fun onBackToggle(viewModel: AuthViewModel) {
    // The error is cleared before the mode flips, so an error from one mode is not shown in the
    // other.
    viewModel.clearError()
    // Switching modes always unlocks the email, so a lock set in one mode never carries over to
    // the other.
    viewModel.updateForm { it.copy(registerMode = !it.registerMode, emailLocked = false) }
}

@Composable
fun RowScope.backToggleLabel(registerMode: Boolean) {
    // The label names the mode a tap switches to, not the current mode.
    Text(
        if (registerMode) stringResource(R.string.auth_back_to_login) else stringResource(R.string.auth_create_account),
        fontFamily = jost,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp
    )
}
