/*
 * Shows the reset-password error text in a snackbar and suspends until that snackbar goes away.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState

internal suspend fun showResetPasswordError(snackbarHostState: SnackbarHostState, err: String) {
    snackbarHostState.showSnackbar(err)
}
