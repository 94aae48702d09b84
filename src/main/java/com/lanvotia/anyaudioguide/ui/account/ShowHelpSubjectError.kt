/*
 * Picks which help-form error message to show, judging only the subject field.
 */
package com.lanvotia.anyaudioguide.ui.account

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotia.anyaudioguide.R

internal suspend fun showHelpSubjectError(
    snackbarHostState: SnackbarHostState,
    context: Context,
    subjectDelegate: MutableState<String>,
) {
    // A subject of only whitespace, such as "  ", trims to empty and gets the subject error; any
    // other subject, such as "Hi", gets the body error.
    snackbarHostState.showSnackbar(
        context.getString(
            if (subjectDelegate.value.trim().isEmpty()) R.string.account_help_error_subject
            else R.string.account_help_error_body,
        ),
    )
}
