/*
 * Builds the password prompts used to turn on biometric login and to confirm other account
 * actions, plus a confirmation dialog for turning biometric login off. The caller owns the
 * password, reveal, error and busy values and gets every edit, reveal toggle and button press back
 * through callbacks. The only local state is an attempted flag, set when the primary button is
 * pressed, so the blank-password message appears only after a first try. Each prompt builds three
 * composable slots (field, footer, actions) and passes them to AaSheet or AaDialog.
 */
package com.lanvotia.anyaudioguide.ui.security

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AaDialog
import com.lanvotia.anyaudioguide.ui.components.AaDialogPrimary
import com.lanvotia.anyaudioguide.ui.components.AaDialogSecondary
import com.lanvotia.anyaudioguide.ui.components.AaInputRow
import com.lanvotia.anyaudioguide.ui.components.AaSheet
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * "Turn on [biometric] login" confirmation: asks for the account password, shown either as a
 * sheet or as a dialog.
 */
@Composable
fun EnableBiometricsPrompt(
    password: String,
    passwordVisible: Boolean,
    error: String?,
    busy: Boolean,
    asSheet: Boolean = true,
    onPasswordChange: (String) -> Unit,
    onToggleReveal: () -> Unit,
    onForgotPassword: () -> Unit,
    onDismiss: () -> Unit,
    onEnable: () -> Unit,
) {
    // Strings are resolved once per composition here, and the same title, body and slots feed
    // either container below.
    val title = stringResource(R.string.account_biometric_login_password_title)
    val body = stringResource(R.string.account_biometric_login_password_body)
    // Read outside the slot lambda so the text is ready for the error fallback computed inside it.
    val errEnterPassword = stringResource(R.string.settings_error_enter_password)

    // Remembered, so it survives recompositions but resets if the prompt leaves and re-enters
    // composition. Once true, it stays true while the prompt is shown, so clearing the field after
    // a press brings the message straight back.
    var attempted by remember { mutableStateOf(false) }

    // The error flag uses the same rule as the text below it: the caller's error, or a blank
    // password after a press. Because && binds tighter than ||, a non-null error marks the field
    // even before any attempt.
    val field: @Composable ColumnScope.() -> Unit = {
        AaInputRow(
            value = password,
            onValueChange = onPasswordChange,
            placeholder = stringResource(R.string.login_password_hint),
            leadingIcon = androidx.compose.ui.res.painterResource(R.drawable.ic_lock),
            visualTransformation = if (passwordVisible) {
                // When revealed, the text is shown as typed and the icon switches to
                // VisibilityOff, so the icon shows what a tap will do.
                androidx.compose.ui.text.input.VisualTransformation.None
            } else {
                androidx.compose.ui.text.input.PasswordVisualTransformation()
            },
            isError = attempted && password.isBlank() || error != null,
            trailing = {
                val iv = remember { MutableInteractionSource() }
                Icon(
                    imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = null,
                    tint = BrandColors.goldDeep,
                    modifier = Modifier
                        .size(19.dp)
                        .clickable(interactionSource = iv, indication = null, onClick = onToggleReveal),
                )
            },
        )
        val shown = error ?: if (attempted && password.isBlank()) errEnterPassword else null
        if (shown != null) {
            // The caller's error takes precedence over the local one. For example, error = "Wrong
            // password" with a blank field after a press shows only "Wrong password".
            Text(
                shown,
                modifier = Modifier,
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.trafficJam,
            )
        }
    }
    // A Row of two plain texts. The second is clickable without a ripple because indication is
    // null.
    val footer: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                stringResource(R.string.account_biometric_login_device_only),
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Light),
                color = BrandColors.onCreamMuted,
            )
            // A remembered interaction source keeps the same instance across recompositions for
            // this clickable.
            val ivFp = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.login_forgot_password),
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.goldDeep,
                modifier = Modifier.clickable(interactionSource = ivFp, indication = null, onClick = onForgotPassword),
            )
        }
    }
    // Cancel maps straight to onDismiss. The primary button gets the wrapped handler below.
    val actions: @Composable RowScope.() -> Unit = {
        AaDialogSecondary(stringResource(R.string.profile_cancel), onDismiss)
        val onEnableClick = remember(password, onEnable) {
            {
                // The flag is set before the blank check, so a press on an empty field still
                // reveals the prompt message.
                attempted = true
                // The lambda is re-remembered when password or onEnable changes. Without those
                // keys it would keep checking the password captured on first composition.
                if (password.isNotBlank()) onEnable()
            }
        }
        AaDialogPrimary(stringResource(R.string.account_biometric_login_enable), onEnableClick, !busy && password.isNotBlank())
    }

    // Both containers receive identical arguments, so asSheet changes only the presentation.
    if (asSheet) AaSheet(title, body, onDismiss, content = field, footer = footer, actions = actions)
    else AaDialog(title, body, onDismiss, content = field, footer = footer, actions = actions)
}

/** "Turn off [biometric] login?" destructive confirmation. */
@Composable
fun DisableBiometricsDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The bare false fills AaDialog's fourth parameter by position. The two buttons map directly
    // to onDismiss and onConfirm with no local state.
    AaDialog(
        title = stringResource(R.string.account_biometric_login_disable_title),
        body = stringResource(R.string.account_biometric_login_disable_body),
        onDismiss = onDismiss,
        false,
        actions = {
            AaDialogSecondary(stringResource(R.string.account_biometric_login_keep_on), onDismiss)
            AaDialogPrimary(stringResource(R.string.account_biometric_login_turn_off), onConfirm, destructive = true)
        },
    )
}

/**
 * Sheet that asks for the account password before confirming an action, optionally offering
 * a Google confirmation instead.
 */
@Composable
fun PasswordConfirmSheet(
    title: String,
    body: String,
    password: String,
    passwordVisible: Boolean,
    error: String?,
    busy: Boolean,
    primaryLabel: String,
    destructive: Boolean = false,
    onPasswordChange: (String) -> Unit,
    onToggleReveal: () -> Unit,
    onForgotPassword: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    googleAvailable: Boolean = false,
    onGoogleConfirm: (() -> Unit)? = null,
) {
    // The same attempted rule as EnableBiometricsPrompt applies here, and the flag is likewise
    // never cleared.
    var attempted by remember { mutableStateOf(false) }
    // Computed on each recomposition. For example, busy = false with password "abc" gives true,
    // while "  " gives false because isNotBlank ignores whitespace.
    val canSubmit = !busy && password.isNotBlank()
    val errEnterPassword = stringResource(R.string.settings_error_enter_password)
    // This field duplicates the input in EnableBiometricsPrompt, including the error precedence of
    // the caller's message over the local blank-field message.
    val field: @Composable ColumnScope.() -> Unit = {
        AaInputRow(
            value = password,
            onValueChange = onPasswordChange,
            placeholder = stringResource(R.string.login_password_hint),
            leadingIcon = androidx.compose.ui.res.painterResource(R.drawable.ic_lock),
            visualTransformation = if (passwordVisible) {
                androidx.compose.ui.text.input.VisualTransformation.None
            } else {
                androidx.compose.ui.text.input.PasswordVisualTransformation()
            },
            isError = attempted && password.isBlank() || error != null,
            trailing = {
                val iv = remember { MutableInteractionSource() }
                Icon(
                    imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = null,
                    tint = BrandColors.goldDeep,
                    modifier = Modifier.size(19.dp).clickable(iv, null, onClick = onToggleReveal),
                )
            },
        )
        val shown = error ?: if (attempted && password.isBlank()) errEnterPassword else null
        if (shown != null) {
            Text(shown, style = MaterialTheme.typography.bodySmall, color = BrandColors.trafficJam)
        }
    }
    // The first row shows the same device-only string and forgot-password link as
    // EnableBiometricsPrompt.
    val footer: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                stringResource(R.string.account_biometric_login_device_only),
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Light),
                color = BrandColors.onCreamMuted,
            )
            val iv = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.login_forgot_password),
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.goldDeep,
                modifier = Modifier.clickable(interactionSource = iv, indication = null, onClick = onForgotPassword),
            )
        }
        if (googleAvailable && onGoogleConfirm != null) {
            // The Google option appears only when googleAvailable is true and a callback is
            // supplied. A null callback hides it even if the flag is true.
            val iv2 = remember { MutableInteractionSource() }
            Text(
                stringResource(R.string.account_passkey_use_google),
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.goldDeep,
                modifier = Modifier.clickable(interactionSource = iv2, indication = null, onClick = onGoogleConfirm),
            )
        }
    }
    // The primary button forwards the destructive styling and uses canSubmit as its third
    // argument.
    val actions: @Composable RowScope.() -> Unit = {
        AaDialogSecondary(stringResource(R.string.profile_cancel), onDismiss)
        val onConfirmClick = remember(password, onConfirm) {
            {
                // The flag is set on every press, and onConfirm runs only for a non-blank
                // password.
                attempted = true
                if (password.isNotBlank()) onConfirm()
            }
        }
        AaDialogPrimary(primaryLabel, onConfirmClick, canSubmit, destructive = destructive)
    }
    // This prompt has no asSheet switch and is always laid out through AaSheet.
    AaSheet(title, body, onDismiss, content = field, footer = footer, actions = actions)
}
