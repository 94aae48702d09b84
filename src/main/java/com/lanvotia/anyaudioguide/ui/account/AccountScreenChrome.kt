/*
 * Shared building blocks of the account screens: a scaffold with a back-arrow top bar, snackbar
 * host and scrolling column, plus note cards, labels, captions, inputs and buttons styled with the
 * brand colours and the jost font. Screens pass their content into AccountScreenScaffold, whose
 * column spaces each child 12 dp apart, and fill it with the other pieces. Nothing here holds
 * state; text, flags and callbacks all come in as parameters.
 */
package com.lanvotia.anyaudioguide.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.AaInputRow
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import com.lanvotia.anyaudioguide.ui.components.BrandCard
import com.lanvotia.anyaudioguide.ui.components.BrandPrimaryButton
import com.lanvotia.anyaudioguide.ui.components.BrandSecondaryButton
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/** Cream scaffold of the account screens: top bar with back, snackbars, a scrolling column. */
@Composable
internal fun AccountScreenScaffold(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Zero content insets stop the Scaffold from adding system-bar padding on its own, so
    // innerPadding covers the top bar's space. That padding sits before verticalScroll and stays
    // fixed, while the 18 dp by 14 dp padding after it belongs to the scrolling content.
    Scaffold(
        containerColor = BrandColors.cream,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            AppChromeTopBar(
                title = title,
                subtitle = subtitle,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The arrow's description comes from a string resource so screen readers
                        // announce the back action in the current locale.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.profile_back),
                            tint = BrandColors.gold,
                        )
                    }
                },
            )
        },
        snackbarHost = { AppChromeSnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A titled note card. */
@Composable
internal fun AccountNote(title: String, body: String) {
    // Fills the width so stacked notes line up edge to edge; 14 dp inside, 4 dp between title and
    // body.
    BrandCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = BrandColors.ink, fontFamily = jost, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(body, color = BrandColors.onCreamMuted, fontFamily = jost, fontSize = 13.sp)
        }
    }
}

/** A gold section label. */
@Composable
internal fun AccountSectionLabel(text: String) {
    Text(text, color = BrandColors.goldInk, fontFamily = jost, fontWeight = FontWeight.Medium, fontSize = 13.sp)
}

/** Muted helper or error line under a field. */
@Composable
internal fun AccountCaption(text: String, error: Boolean = false) {
    // error switches to the error ink colour; otherwise the muted colour of helper text, at the
    // same 13 sp size.
    Text(
        text,
        color = if (error) BrandColors.errorInk else BrandColors.onCreamMuted,
        fontFamily = jost,
        fontSize = 13.sp,
    )
}

/** A single-line input; masked when [password]. */
@Composable
internal fun AccountInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    password: Boolean = false,
    isError: Boolean = false,
    keyboardType: KeyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
) {
    // keyboardType defaults from password, Password when masked and Text otherwise; the email
    // fields pass Email explicitly. PasswordVisualTransformation changes only what is drawn, so
    // onValueChange still receives the plain text.
    AaInputRow(
        value = value,
        placeholder = placeholder,
        modifier = Modifier.fillMaxWidth(),
        isError = isError,
        onValueChange = onValueChange,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** The gold call to action of an account screen. */
@Composable
internal fun AccountPrimaryButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // enabled has no default here, unlike the secondary button, so each screen decides when its
    // main action is allowed, usually while not busy.
    BrandPrimaryButton(onClick = onClick, enabled = enabled) {
        Text(label, fontFamily = jost, fontWeight = FontWeight.SemiBold)
    }
}

/** The outlined secondary action of an account screen. */
@Composable
internal fun AccountSecondaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // enabled defaults to true; the label is Medium weight, lighter than the primary button's
    // SemiBold.
    BrandSecondaryButton(onClick = onClick, enabled = enabled) {
        Text(label, fontFamily = jost, fontWeight = FontWeight.Medium)
    }
}
