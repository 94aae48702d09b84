/*
 * Turns the delete-account attempt into a zero-argument function object holding everything
 * tryDeleteAccount takes, so a caller can run it on demand.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.CoroutineScope

internal class TryDeleteAccountAction(
    private val scope: CoroutineScope,
    private val viewModel: AccountViewModel,
    private val onSignedOut: () -> Unit,
    private val attemptedDelegate: MutableState<Boolean>,
    private val confirmationDelegate: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val errDeleteConfirm: String,
) : () -> Unit {
    /**
     * Each run forwards the same captured holders and strings in constructor order;
     * errDeleteConfirm is a plain String fixed at construction, so every invocation passes that
     * same text.
     */
    override fun invoke() = tryDeleteAccount(
        scope, viewModel,
        onSignedOut, attemptedDelegate,
        confirmationDelegate, snackbarHostState, errDeleteConfirm,
    )
}
