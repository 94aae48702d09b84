/*
 * Draws one rounded, bordered input row that hosts a live text field when a value-change callback
 * is given and plain read-only text otherwise. The variant and the error flag pick the fill,
 * stroke and icon tint before layout. One remembered interaction source is handed to the text
 * field, and its focus state feeds back into the stroke and the focus halo. A caption composable
 * supplies the label drawn above such a row.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Shared 54/78-dp input surface with a rounded container, a state-dependent border
 * (Navy muted resting, Gold on focus), an optional leading icon (bare or wrapped in a
 * Gold-tinted well) and an optional trailing slot. Three variants: Editable (typing
 * target), Navigating (opens a picker; read-only value + chevron), Destructive (error
 * stroke at rest).
 *
 * When [onValueChange] is null the value is displayed as plain text (the caller owns
 * any click target via [onClick]).
 */
@Composable
fun AaInputRow(
    value: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: Painter? = null,
    leadingIconInWell: Boolean = false,
    variant: InputVariant = InputVariant.Editable,
    singleLine: Boolean = true,
    letterSpacingEm: Float = 0f,
    enabled: Boolean = true,
    isError: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onValueChange: ((String) -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
) {
    // The source is only wired into BasicTextField, so rows without onValueChange never report
    // focus and keep their resting stroke.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    // Navigating rows get an Ivory wash; all other variants sit on white.
    val container = when (variant) {
        InputVariant.Navigating -> BrandColors.ivory
        else -> Color.White
    }
    // Error wins; destructive rows carry a 45%-alpha error stroke at rest; navigating
    // rows use the hairline; otherwise Navy/22 resting that turns Gold on focus.
    val border = when {
        // Branch order sets priority: an error stroke beats everything, and Destructive or
        // Navigating rows keep their own stroke even when focused. For example, a focused
        // Destructive row still shows the 45% error stroke, not gold.
        isError -> BrandColors.errorSoft
        variant == InputVariant.Destructive -> BrandColors.errorSoft.copy(alpha = 0.45f)
        variant == InputVariant.Navigating -> BrandColors.hairline
        focused -> BrandColors.gold
        else -> BrandColors.navy.copy(alpha = 0.22f)
    }
    // This tint is used only by the bare leading icon; the well icon always uses goldDeep.
    val iconTint = when (variant) {
        InputVariant.Destructive -> BrandColors.errorSoft
        else -> BrandColors.navy.copy(alpha = 0.55f)
    }

    // Single-line rows get at least 54dp with text centred vertically; multi-line rows get at
    // least 78dp, top alignment and 14dp vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 54.dp else 78.dp)
            .background(container, shape)
            .border(1.dp, border, shape)
            .then(if (focused && variant == InputVariant.Editable) Modifier.border(3.dp, BrandColors.gold.copy(alpha = 0.16f), RoundedCornerShape(12.dp)) else Modifier)
            .then(if (onClick != null && enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = if (singleLine) 0.dp else 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
    ) {
        // The well variant is a 40dp tinted box with a 20dp icon; the bare icon is 19dp.
        if (leadingIcon != null) {
            if (leadingIconInWell) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(BrandColors.gold.copy(alpha = 0.16f), RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(leadingIcon, null, modifier = Modifier.size(20.dp), tint = BrandColors.goldDeep)
                }
            } else {
                Icon(leadingIcon, null, modifier = Modifier.size(19.dp), tint = iconTint)
            }
        }
        // Field, placeholder and read-only text all share this style, so letterSpacingEm applies
        // to each of them.
        val textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = BrandColors.navy,
            letterSpacing = letterSpacingEm.em,
        )
        // Weight 1 gives the text area whatever width the icon, trailing slot and 12dp gaps leave.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (onValueChange != null) {
                // imeAction always overwrites the one inside keyboardOptions, and when onImeAction
                // is set it is bound to onDone alone while the passed keyboardActions are ignored.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    enabled = enabled,
                    singleLine = singleLine,
                    textStyle = textStyle,
                    cursorBrush = SolidColor(BrandColors.gold),
                    visualTransformation = visualTransformation,
                    keyboardOptions = keyboardOptions.copy(imeAction = imeAction),
                    keyboardActions = if (onImeAction != null) KeyboardActions(onDone = { onImeAction() })
                    else keyboardActions,
                    interactionSource = interaction,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The placeholder is layered over the empty field in the same Box at the start
                // edge and vanishes as soon as one character is typed.
                if (value.isEmpty()) {
                    Text(placeholder, style = textStyle.copy(color = BrandColors.onCreamFaint, fontWeight = FontWeight.Light))
                }
            } else {
                // Read-only text keeps to one ellipsized line; an empty value shows the
                // placeholder in the faint light style instead.
                Text(
                    text = value.ifEmpty { placeholder },
                    style = if (value.isEmpty()) textStyle.copy(color = BrandColors.onCreamFaint, fontWeight = FontWeight.Light) else textStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A caller's trailing slot replaces the chevron, so a Navigating row with its own trailing
        // content shows no chevron.
        if (trailing != null) {
            trailing()
        } else if (variant == InputVariant.Navigating) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(20.dp), tint = BrandColors.goldDeep)
        }
    }
}

/** Field label above an input. */
@Composable
fun AaFieldCaption(text: String, modifier: Modifier = Modifier) {
    // The 4dp side insets and 6dp top gap apply on top of any padding the caller passes in the
    // modifier.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Light),
        color = BrandColors.onCreamMuted,
        modifier = modifier.padding(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 0.dp),
    )
}
