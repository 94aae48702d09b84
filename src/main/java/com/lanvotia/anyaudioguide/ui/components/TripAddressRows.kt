/*
 * Draws an address picker card in Compose: a rounded, bordered card whose top row shows the
 * current address or a placeholder. When the card is expanded, it also shows an add action, an
 * optional edit action and one deletable row for each alternative. The card keeps no state of its
 * own. The caller controls expansion through the expanded flag, and the card only reports taps
 * through onToggle, onAddNew, onEdit, onPick and onDelete. The private row composables share the
 * pin icon, the jost font and the gold and navy palette, and a 1dp hairline divider separates each
 * row below the current one.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * The current row takes taps only when onToggle is given, and the edit row appears only when
 * onEdit is given. Alternatives are drawn in list order, so an empty list leaves just the add row,
 * plus the edit row when onEdit is given.
 */
@Composable
internal fun AddressPickerCard(
    currentLabel: String,
    currentCoords: String?,
    placeholder: String,
    expanded: Boolean,
    onAddNew: () -> Unit,
    alternatives: List<AddressPickerItem>,
    onPick: (AddressPickerItem) -> Unit,
    onDelete: (AddressPickerItem) -> Unit,
    deleteContentDescription: String,
    modifier: Modifier = Modifier,
    onToggle: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null
) {
    // This uses isNotBlank, so a label made only of spaces counts as no current address and gets
    // the muted colour in the current row.
    val hasCurrent = currentLabel.isNotBlank()
    val shape = RoundedCornerShape(16.dp)

    // While expanded, zIndex(1f) draws this card above later siblings in the same parent, so they
    // do not cover the open card or its shadow.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (expanded) Modifier.zIndex(1f) else Modifier)
    ) {
        // The inner column is the visible card: expanded gives a navy shadow and a gold border at
        // 85% opacity, and collapsed keeps a flat hairline border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (expanded) {
                        // The shadow is applied before the clip and uses clip = false, so it falls
                        // outside the outline. The later clip(shape) trims only the row
                        // backgrounds and ripples to the 16dp corners.
                        Modifier.shadow(
                            elevation = 10.dp,
                            shape = shape,
                            clip = false,
                            ambientColor = BrandColors.navy.copy(alpha = 0.35f),
                            spotColor = BrandColors.navy.copy(alpha = 0.35f)
                        )
                    } else {
                        Modifier
                    }
                )
                .background(BrandColors.ivory, shape)
                .border(
                    width = 1.dp,
                    color = if (expanded) BrandColors.gold.copy(alpha = 0.85f) else BrandColors.hairline,
                    shape = shape
                )
                .clip(shape)
        ) {
            // The placeholder replaces the label only when currentLabel is exactly empty, while
            // the empty styling follows the blank check above.
            AddressPickerCurrentRow(
                label = currentLabel.ifEmpty { placeholder },
                coords = currentCoords,
                empty = !hasCurrent,
                expanded = expanded,
                onClick = onToggle
            )

            if (expanded) {
                HorizontalDivider(thickness = 1.dp, color = BrandColors.hairline)
                AddressPickerActionRow(
                    label = stringResource(R.string.review_address_add_action),
                    icon = painterResource(R.drawable.ic_plus),
                    onClick = onAddNew
                )
                if (onEdit != null) {
                    HorizontalDivider(thickness = 1.dp, color = BrandColors.hairline)
                    AddressPickerActionRow(
                        label = stringResource(R.string.review_address_edit_action),
                        icon = painterResource(R.drawable.ic_pencil),
                        onClick = onEdit
                    )
                }
                // Each remember is keyed on the callback and the item, so a row gets the same
                // lambda across recompositions until onPick, onDelete or that item changes.
                alternatives.forEach { alt ->
                    HorizontalDivider(thickness = 1.dp, color = BrandColors.hairline)
                    AddressPickerAlternativeRow(
                        label = alt.label,
                        coords = alt.coords,
                        onClick = remember(onPick, alt) { { onPick(alt) } },
                        onDelete = remember(onDelete, alt) { { onDelete(alt) } },
                        deleteContentDescription = deleteContentDescription
                    )
                }
            }
        }
    }
}

/**
 * Draws the top row; it gains click handling only when onClick is non-null.
 */
@Composable
private fun AddressPickerCurrentRow(
    label: String,
    coords: String?,
    empty: Boolean,
    expanded: Boolean,
    onClick: (() -> Unit)?
) {
    // This is true only when the card is open and holds a real address. It drives the gold tint
    // and the check, so an open card with no address shows neither a check nor a chevron.
    val isCurrentSelected = expanded && !empty
    // clickable comes before padding, so the ripple and hit area include the padding. The padding
    // shrinks from 16 by 15dp to 13 by 13dp when expanded.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isCurrentSelected) {
                    Modifier.background(BrandColors.gold.copy(alpha = 0.16f))
                } else {
                    Modifier
                }
            )
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = if (expanded) 13.dp else 16.dp, vertical = if (expanded) 13.dp else 15.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The top padding sits inside the 19dp box, so the glyph draws in a 19 by 17dp area,
        // shifted 2dp down to line up with the first text line under Alignment.Top.
        Icon(
            painter = painterResource(R.drawable.ic_pin),
            contentDescription = null,
            modifier = Modifier
                .size(19.dp)
                .padding(top = 2.dp),
            tint = BrandColors.goldDeep
        )
        Column(modifier = Modifier.weight(1f)) {
            // The line height works out to 14.5 × 1.45 ≈ 21sp, and with no maxLines a long address
            // wraps over several lines at that spacing.
            Text(
                text = label,
                color = if (empty) BrandColors.onCreamMuted else BrandColors.navy,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Light,
                fontFamily = jost,
                lineHeight = 14.5.sp * 1.45f
            )
            // The coordinate line is shown only for non-null, non-blank text and is cut to one
            // line.
            if (!coords.isNullOrBlank()) {
                Text(
                    text = coords,
                    modifier = Modifier.padding(top = 4.dp),
                    color = BrandColors.navy.copy(alpha = 0.5f),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = jost,
                    maxLines = 1
                )
            }
        }
        // Collapsed rows show a chevron, an expanded non-empty selection shows a check
        if (isCurrentSelected || !expanded) {
            Icon(
                painter = painterResource(if (isCurrentSelected) R.drawable.ic_check else R.drawable.ic_chev),
                contentDescription = null,
                modifier = Modifier
                    .size(17.dp)
                    .padding(top = 2.dp),
                tint = BrandColors.goldDeep
            )
        }
    }
}

/**
 * Draws a tappable row with an icon and a label. heightIn comes before padding, so the 48dp
 * minimum includes the 13dp vertical padding.
 */
@Composable
private fun AddressPickerActionRow(
    label: String,
    icon: Painter,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = BrandColors.goldDeep
        )
        Text(
            text = label,
            color = BrandColors.goldInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = jost
        )
    }
}

/**
 * Draws one saved alternative that can be picked by tapping the row or removed through its
 * trailing button. Only the delete icon carries a content description.
 */
@Composable
private fun AddressPickerAlternativeRow(
    label: String,
    coords: String?,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    deleteContentDescription: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_pin),
            contentDescription = null,
            modifier = Modifier
                .size(17.dp)
                .padding(top = 2.dp),
            tint = BrandColors.goldDeep
        )
        // The weight(1f) column takes the width left after the pin and the 44dp button, so long
        // labels wrap instead of pushing the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = BrandColors.navy,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Light,
                fontFamily = jost,
                lineHeight = 13.5.sp * 1.45f
            )
            if (!coords.isNullOrBlank()) {
                Text(
                    text = coords,
                    modifier = Modifier.padding(top = 3.dp),
                    color = BrandColors.navy.copy(alpha = 0.5f),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = jost,
                    maxLines = 1
                )
            }
        }
        // The IconButton handles its own tap inside the clickable row, so pressing it calls
        // onDelete and not the row's onClick. The 44dp button gives a much larger touch area than
        // the 15dp glyph.
        IconButton(
            onClick = onDelete,
            modifier = Modifier.size(44.dp)
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_close),
                contentDescription = deleteContentDescription,
                modifier = Modifier.size(15.dp),
                tint = BrandColors.navy.copy(alpha = 0.4f)
            )
        }
    }
}
