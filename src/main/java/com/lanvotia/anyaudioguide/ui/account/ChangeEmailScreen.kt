/*
 * Lets a signed-in user request a new email address and then wait before resending the
 * confirmation mail. Field text, attempt flag, pending address and resend countdown live in
 * remembered state holders, and the holders themselves are handed to the send action.
 * sendChangeEmail validates the entries and, once the view model reports success, fills the
 * pending address and starts the countdown. A non-blank pending address swaps the form for the
 * pending view. View-model errors and messages show as snackbars and are then cleared.
 */
package com.lanvotia.anyaudioguide.ui.account

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.EmailAddressPolicy
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Seconds before resend is allowed again; one tick per second, so 60 gives about a minute.
 */
private const val RESEND_WAIT_SECONDS = 60

/**
 * Checks the two entries, then asks the view model to mail a confirmation link to the new
 * address; on success the address is shown as pending and the resend wait starts.
 */
internal fun sendChangeEmail(
    scope: CoroutineScope,
    viewModel: AccountViewModel,
    attemptedDelegate: MutableState<Boolean>,
    context: Context,
    newEmailDelegate: MutableState<String>,
    confirmEmailDelegate: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    pendingEmailDelegate: MutableState<String>,
    resendSecondsDelegate: MutableIntState,
) {
    // Set first, even when validation fails, so the fields start showing their error state after
    // the first press.
    attemptedDelegate.value = true
    val email = newEmailDelegate.value.trim()
    val problem = when {
        !EmailAddressPolicy.isWellFormed(email) -> R.string.account_error_new_email
        !email.equals(confirmEmailDelegate.value.trim(), ignoreCase = true) -> R.string.account_error_emails_mismatch
        else -> null
    }
    if (problem != null) {
        // showSnackbar suspends, so it runs in the caller's scope; the function returns without
        // reaching the view model.
        scope.launch { snackbarHostState.showSnackbar(context.getString(problem)) }
        return
    }
    // The success lambda makes pendingEmail non-blank, which switches the screen to the pending
    // view, and sets the countdown to 60.
    viewModel.changeEmail(email) {
        pendingEmailDelegate.value = email
        resendSecondsDelegate.intValue = RESEND_WAIT_SECONDS
    }
}

/** Requests an email change: the new address gets a link that completes it. */
@Composable
fun ChangeEmailScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val attempted = remember { mutableStateOf(false) }
    val newEmail = remember { mutableStateOf("") }
    val confirmEmail = remember { mutableStateOf("") }
    val pendingEmail = remember { mutableStateOf("") }
    val resendSeconds = remember { mutableIntStateOf(0) }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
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
    // Keyed on the count, so each decrement relaunches the effect for the next second: 60 runs
    // down to 0 in about a minute, then the effect idles. Leaving the composition cancels it.
    LaunchedEffect(resendSeconds.intValue) {
        if (resendSeconds.intValue > 0) {
            delay(1000)
            resendSeconds.intValue -= 1
        }
    }
    // Keyed only on the view model and given the holders as objects rather than their current
    // values, so it is not rebuilt on every keystroke.
    val send = remember(viewModel) {
        ChangeEmailSendAction(
            scope, viewModel, attempted, context, newEmail, confirmEmail,
            snackbarHostState, pendingEmail, resendSeconds,
        )
    }
    // A blank current email falls back to a placeholder string.
    val current = viewModel.currentEmail().ifBlank { stringResource(R.string.account_change_email_current_fallback) }

    AccountScreenScaffold(
        title = stringResource(R.string.account_change_email_title),
        subtitle = stringResource(R.string.account_change_email_subtitle),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        AccountNote(stringResource(R.string.account_change_email_current), current)
        if (pendingEmail.value.isNotBlank()) {
            AccountNote(stringResource(R.string.account_change_email_pending), pendingEmail.value)
            AccountSectionLabel(stringResource(R.string.account_change_email_resend_title))
            if (resendSeconds.intValue > 0) AccountCaption(stringResource(R.string.account_change_email_resend_wait))
            // Resend is allowed only when nothing is in flight and the countdown has reached 0.
            AccountSecondaryButton(
                stringResource(R.string.account_change_email_resend),
                enabled = !busy && resendSeconds.intValue == 0,
                onClick = send,
            )
            AccountPrimaryButton(stringResource(R.string.account_continue), enabled = true, onClick = onSuccess)
        } else {
            AccountSectionLabel(stringResource(R.string.account_change_email_new_section))
            // isError uses the same trimmed well-formed check as the send, but only after the
            // first attempt.
            AccountInput(
                value = newEmail.value,
                onValueChange = { newEmail.value = it },
                placeholder = stringResource(R.string.account_change_email_new_section),
                isError = attempted.value && !EmailAddressPolicy.isWellFormed(newEmail.value.trim()),
                keyboardType = KeyboardType.Email,
            )
            // Flags a mismatch with the same trimmed, case-insensitive comparison used when
            // sending.
            AccountInput(
                value = confirmEmail.value,
                onValueChange = { confirmEmail.value = it },
                placeholder = stringResource(R.string.account_change_email_confirm_hint),
                isError = attempted.value && !newEmail.value.trim().equals(confirmEmail.value.trim(), ignoreCase = true),
                keyboardType = KeyboardType.Email,
            )
            AccountNote(
                stringResource(R.string.account_change_email_shield_title),
                stringResource(R.string.account_change_email_shield_body),
            )
            AccountPrimaryButton(stringResource(R.string.account_send_confirm_email), enabled = !busy, onClick = send)
        }
    }
}
