/*
 * Holds the same nine inputs as a zero-argument function object and runs sendChangeEmail with them
 * on each invocation. The MutableState holders stay shared with the code that created them, so
 * values written through them are visible to that owner.
 */
package com.lanvotia.anyaudioguide.ui.account

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.CoroutineScope

internal class ChangeEmailSendActionB(
    private val scope: CoroutineScope,
    private val viewModel: AccountViewModel,
    private val attemptedDelegate: MutableState<Boolean>,
    private val context: Context,
    private val newEmailDelegate: MutableState<String>,
    private val confirmEmailDelegate: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val pendingEmailDelegate: MutableState<String>,
    private val resendSecondsDelegate: MutableIntState,
) : () -> Unit {
    /**
     * Argument order must match sendChangeEmail's parameters exactly, since the three String
     * holders share one type and a mix-up would not be caught.
     */
    override fun invoke() = sendChangeEmail(
        scope, viewModel,
        attemptedDelegate, context, newEmailDelegate,
        confirmEmailDelegate, snackbarHostState, pendingEmailDelegate, resendSecondsDelegate,
    )
}
