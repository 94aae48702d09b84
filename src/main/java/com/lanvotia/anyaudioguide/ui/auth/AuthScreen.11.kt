package com.lanvotia.anyaudioguide.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/** Shared shape of the dark text fields. */
private val LoginFieldShape = RoundedCornerShape(14.dp)

/** Muted color for field hints and the "or continue" label. */
private val LoginMuted = Color.White.copy(alpha = 0.72f)

/** Container fill of the dark text fields. */
private val LoginFieldFill = Color.Black.copy(alpha = 0.35f)

/**
 * M3 text-field colors tailored for the always-dark login palette: white text, gold caret
 * and borders, and the soft error color for the border when [isError] is set.
 */
@Composable
private fun darkLoginFieldColors(isError: Boolean): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = Color.White.copy(alpha = 0.4f),
    errorTextColor = Color.White,
    cursorColor = BrandColors.gold,
    unfocusedContainerColor = LoginFieldFill,
    focusedContainerColor = LoginFieldFill,
    disabledContainerColor = LoginFieldFill.copy(alpha = 0.4f),
    errorContainerColor = LoginFieldFill,
    errorCursorColor = BrandColors.gold,
    focusedBorderColor = if (isError) BrandColors.errorSoft else BrandColors.gold,
    unfocusedBorderColor = if (isError) BrandColors.errorSoft else BrandColors.gold.copy(alpha = 0.75f),
    disabledBorderColor = BrandColors.gold.copy(alpha = 0.35f),
    errorBorderColor = BrandColors.errorSoft,
    errorLeadingIconColor = BrandColors.gold,
    errorTrailingIconColor = BrandColors.gold,
    errorPlaceholderColor = LoginMuted,
)

/**
 * Single-line dark field with a muted Jost placeholder. The leading and trailing slots stay empty
 * when null.
 */
@Composable
private fun DarkLoginField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The same isError flag goes to the field and to darkLoginFieldColors, so the error border
    // shows whether or not the field has focus. fillMaxWidth is always added after the caller's
    // modifier, so every field spans its parent.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = {
            Text(
                text = hint,
                color = LoginMuted,
                fontFamily = jost,
                fontSize = 15.sp,
            )
        },
        leadingIcon = leading,
        trailingIcon = trailing,
        isError = isError,
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = LoginFieldShape,
        colors = darkLoginFieldColors(isError),
    )
}

/** Muted rules on both sides of the "or continue" label. */
@Composable
private fun OrContinueDivider() {
    // Vertical centering lines the thin rules up with the middle of the label instead of its top.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // copy(alpha) replaces the alpha rather than scaling it, so these rules are plain white at
        // 45% opacity, not 0.72 × 0.45 ≈ 32%.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LoginMuted.copy(alpha = 0.45f),
        )
        // The 12dp horizontal padding keeps the rules from touching the label text.
        Text(
            text = stringResource(R.string.login_or_continue),
            modifier = Modifier.padding(horizontal = 12.dp),
            color = LoginMuted,
            fontFamily = jost,
            fontSize = 13.sp,
        )
        // Both rules weigh 1f, so they split the width left after the padded label equally and
        // keep it centered.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = LoginMuted.copy(alpha = 0.45f),
        )
    }
}
