package com.lanvotia.anyaudioguide.ui.auth

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    var attempted by remember { mutableStateOf(false) }
    // Used only when the sent body is built from a blank email, so the message never shows an
    // empty address.
    val forgotEmailFallback = "your email"

    // Validates the address, surfacing problems in a snackbar, before sending.
    fun trySend() {
        attempted = true
        when {
            email.isBlank() -> {
                // showSnackbar suspends until the snackbar is dismissed or times out, so it is
                // launched in the caller's scope and trySend() returns at once.
                scope.launch {
                    snackbarHostState.showSnackbar(
                        message = errEnterEmail,
                        actionLabel = context.getString(R.string.action_dismiss),
                        duration = SnackbarDuration.Short,
                    )
                }
            }
            !email.contains("@") || !email.contains(".") -> {
                scope.launch {
                    snackbarHostState.showSnackbar(
                        message = errValidEmail,
                        actionLabel = context.getString(R.string.action_dismiss),
                        duration = SnackbarDuration.Short,
                    )
                }
            }
            else -> onSend()
        }
    }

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
        // The field and its inline error exist only before sending. After sending, only the
        // general error below can still appear.
        if (!sent) {
            Spacer(Modifier.height(24.dp))
            DarkLoginField(
                value = email,
                onValueChange = onEmailChange,
                placeholder = stringResource(R.string.login_email_hint),
                enabled = !busy,
                isError = emailErr != null,
                leadingIcon = { Icon(Icons.Filled.Email, contentDescription = null) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (!busy) {
                            // The keyboard Done action goes through the same validation as the
                            // button and is ignored while busy.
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
        // Shown in both the sent and unsent states, unlike emailErr, which only appears under the
        // field.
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
            // Uses the same trySend() as the IME action, so both paths validate identically.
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
                // While busy, the label is swapped for a 22dp spinner. The 52dp minimum height
                // keeps the button from shrinking during the swap.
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
        // Disabled while busy, so the user cannot leave mid-request.
        TextButton(onClick = onBackToLogin, enabled = !busy) {
        }
    }
}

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
        // Same blank-email fallback as the forgot panel, written inline here.
        Text(
            stringResource(R.string.auth_verify_body, email.ifBlank { "your email" }),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = BrandColors.gold,
            fontSize = 14.sp,
            fontFamily = jost,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
        // The hint line and its spacer are skipped entirely when the hint is blank.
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
        // Added below the body only when an account review is still pending. It does not replace
        // the verify text.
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
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                error,
                color = BrandColors.errorSoft,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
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
        // Remembered inside this panel, so the count survives recomposition but restarts at 0
        // whenever the panel leaves composition.
        var resetAttempt by androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
        // The current error is passed both as a flag and as errorSinkKey, so a change in the error
        // message reaches the anchor even while isError stays true. On click, onResend() runs
        // before the anchor's own onClick. Resend stays disabled while busy or while the email is
        // blank.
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
 * Shared by the forgot-password send button; the 24dp radius gives a pill shape at the 52dp
 * minimum height.
 */
private val LoginButtonShape = RoundedCornerShape(24.dp)
