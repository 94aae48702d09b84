/*
 * Bundles the values submitReauth needs into a zero-argument function object, so a caller can hand
 * it out as an action and run it whenever required.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.CoroutineScope

internal class SubmitReauthAction(
    private val scope: CoroutineScope,
    private val viewModel: AccountViewModel,
    private val onReauthed: () -> Unit,
    private val attemptedDelegate: MutableState<Boolean>,
    private val passwordDelegate: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val errEnterPassword: String,
) : () -> Unit {
    /**
     * Passes the captured values through unchanged in constructor order; errEnterPassword is a
     * plain String fixed when the action is built, so every run uses that same text.
     */
    override fun invoke() = submitReauth(
        scope, viewModel,
        onReauthed, attemptedDelegate,
        passwordDelegate, snackbarHostState, errEnterPassword,
    )
}
