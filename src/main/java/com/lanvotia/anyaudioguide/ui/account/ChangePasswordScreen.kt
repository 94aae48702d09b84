/*
 * Collects a new password twice, checks both against PasswordPolicy on every recomposition, and
 * asks the view model to change it once both checks pass. Errors from the view model go to
 * showChangePasswordError and are then cleared. BiometricRebindHost sits in the composition with
 * the same onSuccess, so a pending biometric rebind is handled on this screen and can also end in
 * onSuccess.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.PasswordPolicy
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel

/** Sets a new password with the reauth token obtained just before. */
@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val snackbarHostState = remember { SnackbarHostState() }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var attempted by remember { mutableStateOf(false) }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    LaunchedEffect(error) {
        val err = error ?: return@LaunchedEffect
        showChangePasswordError(snackbarHostState, err)
        viewModel.clearError()
    }
    BiometricRebindHost(viewModel, onSuccess)
    // Both are string resource ids or null, recomputed on each recomposition, so they follow the
    // current text even before the first attempt.
    val passwordError = PasswordPolicy.messageRes(newPassword)
    val confirmError = PasswordPolicy.confirmMessageRes(newPassword, confirm)

    AccountScreenScaffold(
        title = stringResource(R.string.account_change_password_title),
        subtitle = stringResource(R.string.account_change_password_subtitle),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        AccountNote(
            stringResource(R.string.account_change_password_safety_title),
            stringResource(R.string.account_change_password_safety_body),
        )
        AccountInput(
            value = newPassword,
            onValueChange = { newPassword = it },
            placeholder = stringResource(R.string.profile_password_placeholder),
            password = true,
            isError = attempted && passwordError != null,
        )
        // Captions and red fields stay hidden until the first press, so an empty form does not
        // open with errors.
        if (attempted && passwordError != null) AccountCaption(stringResource(passwordError), error = true)
        AccountInput(
            value = confirm,
            onValueChange = { confirm = it },
            placeholder = stringResource(R.string.account_confirm_password),
            password = true,
            isError = attempted && confirmError != null,
        )
        if (attempted && confirmError != null) AccountCaption(stringResource(confirmError), error = true)
        // Disabled while busy so no second request starts. A press with either error only reveals
        // the errors; changePassword runs only when both are null and is handed onSuccess.
        AccountPrimaryButton(stringResource(R.string.account_save_password), enabled = !busy) {
            attempted = true
            if (passwordError == null && confirmError == null) viewModel.changePassword(newPassword, onSuccess)
        }
    }
}
