/*
 * Confirms an email change from a deep link: the code is looked up once with peekDeepLinkToken,
 * confirmation starts as soon as a token is found, and the token is discarded only after success.
 * The body shows one status line, picked from missing token, busy, confirmed or error in that
 * order, and offers Continue after success or Retry after an error.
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
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel

/** Redeems the email-change link behind [code]; the token is dropped once the change is confirmed. */
@Composable
fun ConfirmEmailScreen(
    code: String,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on code, so the lookup happens once per link rather than on every recomposition.
    val token = remember(code) { viewModel.peekDeepLinkToken(code) }
    var confirmed by remember { mutableStateOf(false) }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    LaunchedEffect(token) {
        if (token != null) {
            viewModel.confirmEmailChange(token) {
                viewModel.discardDeepLinkToken(code)
                confirmed = true
            }
        }
    }
    BiometricRebindHost(viewModel) {}

    AccountScreenScaffold(
        title = stringResource(R.string.account_confirm_email_title),
        subtitle = stringResource(R.string.account_confirm_email_subtitle),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        // First match wins: a missing token hides everything else, and busy hides the old error
        // line while a retry runs.
        when {
            token == null -> AccountCaption(stringResource(R.string.msg_could_not_confirm_email), error = true)
            busy -> AccountCaption(stringResource(R.string.account_confirm_email_working))
            confirmed -> AccountCaption(message ?: stringResource(R.string.msg_email_updated))
            error != null -> AccountCaption(error.orEmpty(), error = true)
        }
        if (confirmed) {
            AccountPrimaryButton(stringResource(R.string.account_continue), enabled = true, onClick = onOpenProfile)
        } else if (token != null && !busy && error != null) {
            AccountPrimaryButton(stringResource(R.string.profile_retry), enabled = true) {
                viewModel.clearError()
                viewModel.confirmEmailChange(token) {
                    viewModel.discardDeepLinkToken(code)
                    confirmed = true
                }
            }
        }
    }
}
