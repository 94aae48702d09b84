/*
 * Wraps a forgot-password send request as a no-argument function object. Invoking it forwards all
 * eight captured values unchanged to trySend.
 */
package com.lanvotia.anyaudioguide.ui.auth

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The email is held as a String fixed at construction, so an instance always sends that value;
 * later edits need a new instance.
 */
internal class ForgotPasswordSendAction(
    private val scope: CoroutineScope,
    private val onSend: () -> Unit,
    private val attempted: MutableState<Boolean>,
    private val email: String,
    private val errEnterEmail: String,
    private val errValidEmail: String,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        trySend(scope, onSend, attempted, email, errEnterEmail, errValidEmail, context, snackbarHostState)
    }
}
