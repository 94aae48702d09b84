/*
 * Lets the user set a new password from a reset deep link. The token is looked up from code once
 * per code value, and it is discarded only after resetPassword reports success, just before
 * onSignedIn. PasswordPolicy checks both fields on every recomposition, but their errors stay
 * hidden until the first save tap. The save reaches the view model only when both checks pass.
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
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel

/** Sets a new password from the reset link behind [code], then returns to sign-in. */
@Composable
fun ResetPasswordScreen(
    code: String,
    onBack: () -> Unit,
    onSignedIn: () -> Unit,
    authViewModel: AuthViewModel = hiltViewModel(),
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered per code, so the lookup runs once for each link rather than on every
    // recomposition. The matching discard happens only in the success callback below.
    val token = remember(code) { authViewModel.peekDeepLinkToken(code) }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var attempted by remember { mutableStateOf(false) }
    val busy by authViewModel.busy.collectAsStateWithLifecycle()
    val error by authViewModel.error.collectAsStateWithLifecycle()
    LaunchedEffect(error) {
        val err = error ?: return@LaunchedEffect
        showResetPasswordError(snackbarHostState, err)
        authViewModel.clearError()
    }
    // Each of these is either a resource id or null, and null means the field passes. Because they
    // are recomputed on every recomposition, the captions update as the user types once attempted
    // is true.
    val passwordError = PasswordPolicy.messageRes(newPassword)
    val confirmError = PasswordPolicy.confirmMessageRes(newPassword, confirm)

    AccountScreenScaffold(
        title = stringResource(R.string.account_reset_password_title),
        subtitle = stringResource(R.string.account_reset_password_subtitle),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        // A link that yields no token shows only the invalid-link caption and a back button. The
        // early return skips the whole form.
        if (token == null) {
            AccountCaption(stringResource(R.string.account_reset_link_invalid), error = true)
            AccountSecondaryButton(stringResource(R.string.auth_verify_back), onClick = onBack)
            return@AccountScreenScaffold
        }
        AccountInput(
            value = newPassword,
            onValueChange = { newPassword = it },
            placeholder = stringResource(R.string.profile_password_placeholder),
            password = true,
            isError = attempted && passwordError != null,
        )
        if (attempted && passwordError != null) AccountCaption(stringResource(passwordError), error = true)
        AccountInput(
            value = confirm,
            onValueChange = { confirm = it },
            placeholder = stringResource(R.string.account_confirm_password),
            password = true,
            isError = attempted && confirmError != null,
        )
        if (attempted && confirmError != null) AccountCaption(stringResource(confirmError), error = true)
        AccountPrimaryButton(stringResource(R.string.account_save_password), enabled = !busy) {
            // Setting this shows any pending field errors, even when those errors block the save.
            attempted = true
            if (passwordError == null && confirmError == null) {
                authViewModel.resetPassword(token, newPassword) {
                    // The token is dropped only after a successful reset, and then navigation
                    // continues.
                    authViewModel.discardDeepLinkToken(code)
                    onSignedIn()
                }
            }
        }
    }
}
