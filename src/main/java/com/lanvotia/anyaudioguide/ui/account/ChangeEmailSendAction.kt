/*
 * Wraps the change-email send step as a zero-argument function object that a caller can store and
 * run later, for instance as a click handler. The state holders are kept as references, not copied
 * values, so each run sees their current contents.
 */
package com.lanvotia.anyaudioguide.ui.account

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.CoroutineScope

internal class ChangeEmailSendAction(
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
     * Forwards all nine captured values to sendChangeEmail in constructor order; several are
     * MutableState<String>, so swapping two of them compiles but passes the wrong holder.
     */
    override fun invoke() = sendChangeEmail(
        scope, viewModel,
        attemptedDelegate, context, newEmailDelegate,
        confirmEmailDelegate, snackbarHostState, pendingEmailDelegate, resendSecondsDelegate,
    )
}
