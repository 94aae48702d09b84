/*
 * Lets the user open the help FAQ in a custom tab and send a message to support, with optional
 * subject and body prefills. Length limits are checked on every recomposition; going over disables
 * the send button and shows captions, while blank fields are caught only on press. Once the view
 * model's callback runs both fields are cleared, and view-model errors and messages appear as
 * snackbars before being cleared.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.i18n.AppLocaleController
import com.lanvotia.anyaudioguide.i18n.SiteUrls
import com.lanvotia.anyaudioguide.ui.components.brandTextFieldColors
import com.lanvotia.anyaudioguide.ui.util.openCustomTab
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel
import kotlinx.coroutines.launch

/**
 * Limits count characters of the untrimmed text: a 120-character subject passes, 121 turns the
 * field red and disables sending.
 */
private const val HELP_SUBJECT_MAX = 120
private const val HELP_BODY_MAX = 4000

/** Help and support: the FAQ link and a message to support, pre-filled from the route. */
@Composable
fun HelpScreen(
    onBack: () -> Unit,
    initialSubject: String = "",
    initialBody: String = "",
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // remember has no key, so the prefills are read only on first composition; later changes to
    // initialSubject or initialBody are ignored.
    val subject = remember { mutableStateOf(initialSubject) }
    val body = remember { mutableStateOf(initialBody) }
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    LaunchedEffect(error) {
        val err = error ?: return@LaunchedEffect
        showHelpError(snackbarHostState, err)
        viewModel.clearError()
    }
    LaunchedEffect(message) {
        val msg = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg)
        viewModel.clearMessage()
    }
    val subjectTooLong = subject.value.length > HELP_SUBJECT_MAX
    val bodyTooLong = body.value.length > HELP_BODY_MAX

    AccountScreenScaffold(
        title = stringResource(R.string.account_help_title),
        subtitle = stringResource(R.string.account_help_subtitle),
        onBack = onBack,
        snackbarHostState = snackbarHostState,
    ) {
        AccountNote(
            stringResource(R.string.account_help_open_faqs),
            stringResource(R.string.account_help_faq_subtitle),
        )
        AccountSecondaryButton(stringResource(R.string.account_help_open_faqs)) {
            // The FAQ address is built from currentAppLanguageTag, read again at each press.
            openCustomTab(context, SiteUrls.help(AppLocaleController.currentAppLanguageTag()))
        }
        AccountSectionLabel(stringResource(R.string.account_help_write_section))
        AccountInput(
            value = subject.value,
            onValueChange = { subject.value = it },
            placeholder = stringResource(R.string.account_help_subject_hint),
            isError = subjectTooLong,
        )
        if (subjectTooLong) AccountCaption(stringResource(R.string.account_help_error_subject_max), error = true)
        // A plain OutlinedTextField rather than AccountInput, since the body needs at least six
        // lines; it uses the brand field colours.
        OutlinedTextField(
            value = body.value,
            onValueChange = { body.value = it },
            placeholder = { Text(stringResource(R.string.account_help_body_hint)) },
            isError = bodyTooLong,
            minLines = 6,
            colors = brandTextFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        if (bodyTooLong) AccountCaption(stringResource(R.string.account_help_error_body_max), error = true)
        AccountCaption(stringResource(R.string.account_help_reply_sla))
        // Too-long text disables the button; blank text does not, so that case is reported on
        // press instead.
        AccountPrimaryButton(
            stringResource(R.string.account_help_send),
            enabled = !busy && !subjectTooLong && !bodyTooLong,
        ) {
            // isBlank treats whitespace-only text as empty, so "  " is rejected here, and the view
            // model receives trimmed values.
            if (subject.value.isBlank() || body.value.isBlank()) {
                scope.launch { showHelpSubjectError(snackbarHostState, context, subject) }
            } else {
                // Fields are cleared only inside the callback, not right after the call.
                viewModel.submitSupport(subject.value.trim(), body.value.trim()) {
                    subject.value = ""
                    body.value = ""
                }
            }
        }
        AccountSectionLabel(stringResource(R.string.account_help_contact_section))
        AccountNote(
            stringResource(R.string.account_help_support_email),
            stringResource(R.string.account_help_support_email_purpose),
        )
        AccountNote(
            stringResource(R.string.account_help_info_email),
            stringResource(R.string.account_help_info_email_purpose),
        )
    }
}
