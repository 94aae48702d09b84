package com.lanvotia.anyaudioguide.ui.auth

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.GuideLanguage
import com.lanvotia.anyaudioguide.i18n.SiteUrls
import com.lanvotia.anyaudioguide.ui.components.LanguageSelectAppearance
import com.lanvotia.anyaudioguide.ui.components.SearchableLanguageSelect
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope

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
    form: State<AuthForm>,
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
    // Every interactive control below is disabled while busy.value is true, so a request in flight
    // cannot be started a second time or have its inputs edited.
    AuthWordmark()
    Spacer(Modifier.height(40.dp))
    // Language, display name and the consent rows appear only in register mode. Sign-in mode shows
    // just email and password.
    if (registerMode) {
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
            label = stringResource(R.string.auth_display_name_hint),
            enabled = !busy.value,
            isError = displayNameErr != null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            modifier = Modifier.testTag("auth_display_name"),
            onValueChange = { onDisplayNameChanged(viewModel, it) },
            leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
        )
        // The message appears only when displayNameErr is non-null. That same value drives
        // isError, so the red outline and the text always agree.
        displayNameErr?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = BrandColors.errorSoft, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
    }
    // Email is locked while busy and also whenever form.emailLocked is set. Code that sets that
    // flag can rely on the user being unable to change the address here.
    DarkLoginField(
        value = email,
        label = stringResource(R.string.login_email_hint),
        enabled = !busy.value && !form.value.emailLocked,
        isError = emailErr != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        modifier = Modifier.testTag("auth_email"),
        onValueChange = { onEmailChanged(viewModel, form, it) },
        leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
    )
    // This follows the same rule as the display name: a non-null emailErr both marks the field and
    // shows the text.
    emailErr?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = BrandColors.errorSoft, style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.height(12.dp))
    // The label changes to the optional hint when form.passwordOptional is true. Only the wording
    // depends on the flag here; whether an empty password is accepted is decided by the submit
    // path.
    DarkLoginField(
        value = password,
        label =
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
                    onPasswordDone(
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
                        this,
                    )
                },
            ),
        modifier = Modifier.testTag("auth_password"),
        onValueChange = { onPasswordChanged(viewModel, it) },
        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
        trailingIcon = { passwordVisibilityIcon(viewModel, passwordVisible) },
    )
    // The password error shows the same way as the others, directly under its field.
    passwordErr?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = BrandColors.errorSoft, style = MaterialTheme.typography.bodySmall)
    }
    // The consent rows are register-only. Each checkbox reports its new value to the view model
    // rather than holding local state.
    if (registerMode) {
        Spacer(Modifier.height(12.dp))
        TermsCheckboxRow(
            termsAccepted,
            { onTermsAcceptedChanged(viewModel, it) },
            termsUrl,
            privacyUrl,
            { onTermsLinkClicked(context, it) },
            !busy.value,
            termsErr,
        )
        MarketingCheckboxRow(
            marketingOptIn,
            { onMarketingChanged(viewModel, it) },
            !busy.value,
        )
        // The privacy links are built from registerLanguage, so they follow the language picked at
        // the top of the form.
        ProductImprovementCheckboxRow(
            productImprovementOptIn,
            { onProductImprovementChanged(viewModel, it) },
            SiteUrls.privacyProductImprovement(registerLanguage),
            { onProductImprovementLinkClicked(context, it) },
            !busy.value,
        )
        AnalyticsOptInCheckboxRow(
            analyticsOptIn,
            { onAnalyticsChanged(viewModel, it) },
            SiteUrls.privacyAppAnalytics(registerLanguage),
            { onAnalyticsLinkClicked(context, it) },
            !busy.value,
        )
    }
    // The error is read from State and shown centred across the full width. The null check above
    // guards the `!!`.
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
    // The Done key on the password field passes the same arguments to onPasswordDone, plus the
    // keyboard action scope. Any change to what is submitted here should be made in both places.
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
            submitAuthForm(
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
        submitButtonContent(registerMode, busy)
    }
    // Biometric sign-in is offered only when all of these hold: sign-in mode, hardware available,
    // the typed email matches the biometric one, and an activity exists. The non-null check is
    // also what allows activity to be passed to biometricSignIn.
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
                biometricSignIn(
                    activity,
                    viewModel,
                    biometricPromptTitle,
                    biometricPromptSubtitle,
                    biometricCancelLabel,
                )
            },
        ) {
            Text(stringResource(R.string.login_biometric_button))
        }
    }
    // Forgot password is sign-in only and sends whatever is currently typed in the email field,
    // which may be empty.
    if (!registerMode) {
        TextButton(
            enabled = !busy.value,
            modifier = Modifier.padding(top = 2.dp),
            onClick = { onForgotPassword(viewModel, email) },
        ) {
            Text(stringResource(R.string.login_forgot_password))
        }
    }
    Spacer(Modifier.height(12.dp))
    // This toggles between sign-in and register. The fields shown above switch with registerMode.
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
        onClick = { onModeToggled(viewModel) },
    ) {
        registerToggleContent(registerMode)
    }
    Spacer(Modifier.height(22.dp))
    OrContinueDivider()
    Spacer(Modifier.height(16.dp))
    // This receives busy.value itself, not its negation. Each provider button is governed by its
    // own configured flag, and the handlers receive activity even when it is null.
    SocialLoginRow(
        busy.value,
        viewModel.googleSignInConfigured(),
        viewModel.appleSignInConfigured(),
        viewModel.facebookSignInConfigured(),
        viewModel.microsoftSignInConfigured(),
        { onGoogleSignIn(activity, viewModel) },
        { onAppleSignIn(activity, viewModel) },
        { onFacebookSignIn(activity, viewModel) },
        { onMicrosoftSignIn(activity, viewModel) },
    )
    Spacer(Modifier.height(48.dp))
}
