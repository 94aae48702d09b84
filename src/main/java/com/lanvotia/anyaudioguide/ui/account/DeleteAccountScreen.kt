/*
 * Shows what deleting the account means, offers resume or pause where the view model allows, and
 * deletes only after the user types the confirmation word. tryDeleteAccount does the check and the
 * call; the screen keeps the typed text and attempt flag in remembered holders and builds a
 * TryDeleteAccountAction from them. View-model errors appear as snackbars and are then cleared.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deletes the account once the user typed DELETE; anything else shows [errDeleteConfirm]. */
internal fun tryDeleteAccount(
    scope: CoroutineScope,
    viewModel: AccountViewModel,
    onSignedOut: () -> Unit,
    attemptedDelegate: MutableState<Boolean>,
    confirmationDelegate: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    errDeleteConfirm: String,
) {
    // Set even on a wrong word so the field turns red after the first press.
    attemptedDelegate.value = true
    val confirmation = confirmationDelegate.value.trim()
    // Exact, case-sensitive match after trimming: " DELETE " passes, "delete" or "Delete" does
    // not.
    if (confirmation != "DELETE") {
        scope.launch { snackbarHostState.showSnackbar(errDeleteConfirm) }
        return
    }
    // The trimmed word is passed on together with onSignedOut.
    viewModel.deleteAccount(confirmation, onSignedOut)
}

/**
 * Account deletion with what it means, a lighter pause (or resume) offered instead, and the
 * typed DELETE confirmation. Deletion signs out and hands over to [onDeletionWindowExpired].
 */
@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    onNavigateToReauth: () -> Unit,
    onNavigateToResume: () -> Unit,
    onDeletionWindowExpired: () -> Unit,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val attempted = remember { mutableStateOf(false) }
    val confirmation = remember { mutableStateOf("") }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val paused by viewModel.accountPaused.collectAsStateWithLifecycle()
    val pauseAvailable by viewModel.pauseAvailable.collectAsStateWithLifecycle()
    LaunchedEffect(error) {
        val err = error ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(err)
        viewModel.clearError()
    }
    // Read during composition because stringResource cannot be called from the click handler.
    val errDeleteConfirm = stringResource(R.string.account_delete_helper)
    // Rebuilt only when the view model or the expiry callback changes; the holders are passed as
    // objects, not their current values.
    val delete = remember(viewModel, onDeletionWindowExpired) {
        TryDeleteAccountAction(
            scope, viewModel, onDeletionWindowExpired, attempted, confirmation, snackbarHostState, errDeleteConfirm,
        )
    }

    AccountScreenScaffold(
        title = stringResource(R.string.account_delete_title),
        subtitle = null,
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        AccountNote(
            stringResource(R.string.account_delete_warning_title),
            stringResource(R.string.account_delete_warning_body),
        )
        AccountSectionLabel(stringResource(R.string.account_delete_what_happens))
        AccountNote(stringResource(R.string.account_delete_grace_title), stringResource(R.string.account_delete_grace_body))
        AccountNote(stringResource(R.string.account_delete_shared_title), stringResource(R.string.account_delete_shared_body))
        AccountNote(stringResource(R.string.account_delete_billing_title), stringResource(R.string.account_delete_billing_body))
        // A paused account is offered resume; otherwise pause is offered only when pauseAvailable,
        // through the reauth route; with neither, nothing shows here.
        if (paused) {
            AccountSecondaryButton(stringResource(R.string.profile_resume_row_title), enabled = !busy, onClick = onNavigateToResume)
        } else if (pauseAvailable) {
            AccountCaption(stringResource(R.string.account_delete_lighter))
            AccountSecondaryButton(stringResource(R.string.account_pause_instead), enabled = !busy, onClick = onNavigateToReauth)
        }
        AccountSectionLabel(stringResource(R.string.account_delete_confirm_section))
        AccountCaption(stringResource(R.string.account_delete_type_confirm))
        // Red only after a press and only while the trimmed text is not exactly DELETE, matching
        // the check in tryDeleteAccount.
        AccountInput(
            value = confirmation.value,
            onValueChange = { confirmation.value = it },
            placeholder = stringResource(R.string.account_delete_type_hint),
            isError = attempted.value && confirmation.value.trim() != "DELETE",
        )
        // Enabled whenever not busy; the typed word is checked on press, not by disabling the
        // button.
        AccountPrimaryButton(stringResource(R.string.account_delete_confirm), enabled = !busy, onClick = delete)
    }
}
