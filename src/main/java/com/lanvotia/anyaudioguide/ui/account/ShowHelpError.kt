/*
 * Displays a help error message in a snackbar, suspending until it is dismissed.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.material3.SnackbarHostState

internal suspend fun showHelpError(snackbarHostState: SnackbarHostState, err: String) {
    snackbarHostState.showSnackbar(err)
}
