/*
 * Shows the given change-password error text as a snackbar, suspending until that snackbar is
 * dismissed.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChangePasswordError(snackbarHostState: SnackbarHostState, err: String) {
    snackbarHostState.showSnackbar(err)
}
