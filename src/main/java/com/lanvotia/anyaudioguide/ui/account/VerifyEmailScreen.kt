/*
 * Verifies an email address from a deep link as soon as the screen has a token, and offers a retry
 * when verification fails. The token is looked up once per handle. On success it is discarded,
 * verified is set so the working caption stays up, and onComplete runs.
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
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel

/** Redeems the email-verification link behind [handle]; the token is dropped once verified. */
@Composable
fun VerifyEmailScreen(
    handle: String,
    onComplete: () -> Unit,
    onBack: () -> Unit,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val token = remember(handle) { viewModel.peekDeepLinkToken(handle) }
    var verified by remember { mutableStateOf(false) }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    // Clears the previous error first, so the error branch below drops out while the retry runs. A
    // null token would become an empty string, but the effect calls this only with a token, and
    // the retry button appears only when one exists.
    val verify = {
        viewModel.clearError()
        viewModel.verifyEmailToken(token.orEmpty()) {
            viewModel.discardDeepLinkToken(handle)
            verified = true
            onComplete()
        }
    }
    // Keyed on the token, so verification starts once on entry and again only if the token
    // changes, not on every recomposition.
    LaunchedEffect(token) { if (token != null) verify() }

    AccountScreenScaffold(
        title = stringResource(R.string.auth_verify_title),
        subtitle = stringResource(R.string.auth_verify_subtitle),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        // Branch order matters: a missing token comes first, then work in progress or done, then
        // an error. With none of these, only the back button shows.
        when {
            token == null -> AccountCaption(stringResource(R.string.msg_verification_failed), error = true)
            busy || verified -> AccountCaption(stringResource(R.string.auth_verify_working))
            error != null -> {
                AccountCaption(error.orEmpty(), error = true)
                AccountPrimaryButton(stringResource(R.string.profile_retry), enabled = true, onClick = verify)
            }
        }
        AccountSecondaryButton(stringResource(R.string.auth_verify_back), onClick = onBack)
    }
}
