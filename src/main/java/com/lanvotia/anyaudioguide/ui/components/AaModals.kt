package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * Centered modal. Brand-styled: cream card with 18dp corners and a hairline gold border on a
 * navy scrim that dismisses on tap.
 *
 * Slots, top→bottom:
 *  - [title] (required), with an optional [body] line
 *  - [content] — free sections between the header and the footer, padded 22,18. When this is
 *    null nothing is rendered for it.
 *  - [footer] — free column (e.g. a "More…" affordance), padded 22,10
 *  - [actions] — a row of secondary/primary `AaDialog*` buttons spaced 9dp, padded 22,20,22,22
 *
 * [footer] and [actions] may be used together; when [actions] is null the last of [content] and [footer] gets a 22dp
 * bottom pad. [dismissOnScrim] / [dismissOnBackPress] default true.
 */
@Composable
fun AaDialog(
    title: String,
    body: String? = null,
    onDismiss: () -> Unit,
    dismissOnScrim: Boolean = true,
    dismissOnBackPress: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Dropping the platform default width lets the content size itself; with fillMaxSize below,
    // the scrim Box spans the window while the card sets its own 22dp side inset.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnScrim,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Full-screen scrim; the inner card swallows its own clicks so taps inside it don't
        // fall through to the scrim dismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BrandColors.navyDeep.copy(alpha = 0.62f))
                .then(
                    if (dismissOnScrim) Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ) else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Tonal elevation is zero, so the card's visible depth comes only from the 26dp
            // shadow.
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = BrandColors.cream,
                contentColor = BrandColors.navy,
                tonalElevation = 0.dp,
                // Full-width card inset 22dp per side.
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
                shadowElevation = 26.dp,
                border = BorderStroke(1.dp, BrandColors.gold.copy(alpha = 0.5f)),
            ) {
                Column {
                    // Sections pad only their top edge (bottom 0), so each following slot sets the
                    // gap above itself, and whichever section comes last must supply the card's
                    // bottom pad.
                    Column(modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 22.dp, bottom = 0.dp)) {
                        // Unlike AaSheet, the title is rendered even when blank, so the header
                        // always keeps its title line and 22dp top pad.
                        Text(title, style = AaDialogTitle, color = BrandColors.navy)
                        if (body != null) {
                            Text(
                                body,
                                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Light, lineHeight = 22.sp),
                                color = BrandColors.onCreamMuted,
                                modifier = Modifier.padding(top = 9.dp),
                            )
                        }
                    }
                    // Whichever of content and footer comes last carries the 22dp bottom pad when no
                    // action row follows; otherwise the action row's own 22dp bottom pad closes the card.
                    if (content != null) {
                        Column(
                            modifier = Modifier.padding(
                                start = 22.dp, end = 22.dp, top = 18.dp,
                                bottom = if (actions == null && footer == null) 22.dp else 0.dp,
                            ),
                        ) { content() }
                    }
                    if (footer != null) {
                        Column(modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 10.dp, bottom = if (actions == null) 22.dp else 0.dp)) {
                            footer()
                        }
                    }
                    if (actions != null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 22.dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                            verticalAlignment = Alignment.Top,
                        ) { actions() }
                    }
                }
            }
        }
    }
}

/**
 * Bottom-sheet sibling of [AaDialog] — same visual language (cream surface, Jost title, gold
 * hairline divider, brand buttons) in a sheet instead of a centered card. The sheet skips the
 * partially expanded state, so it always rises to its natural content height.
 *
 * Slots mirror [AaDialog]: [title]/[body] (with an optional [titleAction] at the end of the
 * title row), free [content], free [footer], and [actions] ([AaDialogSecondary]/[AaDialogPrimary]).
 * When [actions] is null a 26dp bottom spacer keeps the sheet off the edge. The sheet's content
 * insets cover both the IME and the navigation bar, so text fields aren't covered by the keyboard.
 *
 * When a [heightFraction] is given, the sheet is fixed to that fraction of the screen and
 * [content] takes the remaining middle space, so the title and action row stay pinned; without
 * it [content] flows its natural height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AaSheet(
    title: String,
    body: String? = null,
    onDismiss: () -> Unit,
    titleAction: (@Composable () -> Unit)? = null,
    heightFraction: Float? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Skipping the partial state means the sheet moves straight between hidden and fully expanded,
    // with no half-height stop for tall content.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = BrandColors.cream,
        contentColor = BrandColors.navy,
        tonalElevation = 0.dp,
        scrimColor = BrandColors.navyDeep.copy(alpha = 0.62f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
        // Host both the IME and the nav bar, so neither the keyboard nor the nav inset covers
        // the sheet's content. The union follows whichever inset is taller, so the bottom pad
        // is never doubled.
        contentWindowInsets = { WindowInsets.ime.union(WindowInsets.navigationBars) },
    ) {
        // With heightFraction the column is fixed to that fraction of the screen and `content`
        // grows (weight) to fill the middle; otherwise everything keeps its content height.
        // The Column fills the sheet's width.
        Column(Modifier.fillMaxWidth().then(heightFraction?.let { Modifier.fillMaxHeight(it) } ?: Modifier)) {
            // Header block — the title row is only rendered for a non-blank title; the divider
            // only when there is a title or a body.
            Column(Modifier.padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 0.dp)) {
                // A blank title, empty or whitespace only, drops the whole row, so titleAction is
                // never shown without a visible title.
                if (title.isNotBlank()) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(title, style = AaDialogTitle, color = BrandColors.navy)
                        if (titleAction != null) {
                            // The weighted spacer pushes titleAction to the trailing edge; without
                            // an action the title keeps only its own width.
                            Spacer(Modifier.weight(1f))
                            titleAction()
                        }
                    }
                }
                // An empty body string still counts as a body here: it renders a Text and also
                // forces the divider below.
                if (body != null) {
                    Text(
                        body,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Light, lineHeight = 22.sp),
                        color = BrandColors.onCreamMuted,
                        modifier = Modifier.padding(top = if (title.isNotBlank()) 9.dp else 0.dp),
                    )
                }
                if (title.isNotBlank() || body != null) {
                    HorizontalDivider(modifier = Modifier.padding(top = 14.dp), thickness = 1.dp, color = BrandColors.gold.copy(alpha = 0.5f))
                }
            }

            // Weight only applies when heightFraction fixes the column height, letting content
            // take up the space between the header and the bottom row. The top pad shrinks from
            // 18dp to 8dp when the header block rendered nothing.
            if (content != null) {
                Column(
                    modifier = Modifier
                        .then(if (heightFraction != null) Modifier.weight(1f) else Modifier)
                        .padding(start = 22.dp, end = 22.dp, top = if (title.isBlank() && body == null) 8.dp else 18.dp, bottom = 0.dp),
                ) { content() }
            }

            if (footer != null) {
                Column(modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 10.dp, bottom = 0.dp)) {
                    footer()
                }
            }

            if (actions != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp, end = 22.dp, top = 20.dp, bottom = 26.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) { actions() }
            } else {
                // Matches the action row's 26dp bottom pad, so the sheet ends the same distance
                // above the insets whether or not actions are given.
                Spacer(Modifier.height(26.dp))
            }
        }
    }
}


/** Size of an icon button's icon in a dialog or sheet header. */
internal val AaHeaderIconSize = 22.dp

/**
 * Secondary dialog action — outlined, hairline navy border, navy text, 10dp corners.
 * Pass into [AaDialog]'s or [AaSheet]'s actions slot.
 */
@Composable
fun RowScope.AaDialogSecondary(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    OutlinedButton(
        // Takes a weight-1 share of the enclosing actions Row.
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.weight(1f).height(50.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = BrandColors.navy,
        ),
        border = BorderStroke(1.dp, BrandColors.navy.copy(alpha = 0.18f)),
    ) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Primary dialog action — filled navy with cream text, 10dp corners. Built to sit inside
 * [AaDialog]'s actions row; it applies its own row weight.
 *
 * When [enabled] is false, the button fades to a muted navy + cream look that still reads as
 * the same brand button. [destructive] swaps the fill for the brand's red.
 *
 * [leadingIcon] is an optional composable rendered before the label inside the button,
 * followed by an 8dp gap.
 */
@Composable
fun RowScope.AaDialogPrimary(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    destructive: Boolean = false,
    // Weight 1 instead of 1.4 in the actions row.
    fillAlone: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    // Only the enabled fill depends on destructive; a disabled destructive button gets the same
    // faded navy as any other disabled primary.
    val containerColor = if (destructive) BrandColors.trafficJam else BrandColors.navy
    val contentColor = BrandColors.cream
    val disabledContainer = BrandColors.navy.copy(alpha = 0.28f)
    val disabledContent = BrandColors.cream.copy(alpha = 0.8f)
    // Beside AaDialogSecondary (weight 1) the row splits 1 : 1.4, so the primary takes 1.4 / 2.4 ≈
    // 58% of the width left after the 9dp gap and the secondary about 42%.
    Button(
        // Weighted share of the enclosing actions Row: 1.4 beside a secondary button,
        // 1 with fillAlone.
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.weight(if (fillAlone) 1f else 1.4f).height(50.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = disabledContainer,
            disabledContentColor = disabledContent,
        ),
    ) {
        // The icon and its 8dp gap are added together, so a button without an icon has no leading
        // space before the label.
        if (leadingIcon != null) {
            leadingIcon()
            Spacer(Modifier.width(8.dp))
        }
        Text(label, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium))
    }
}

/**
 * Dialog title treatment: Jost medium, 21sp with a 26sp line height and 0.2sp tracking.
 */
private val AaDialogTitle: TextStyle
    @Composable get() = MaterialTheme.typography.titleLarge.copy(
        fontFamily = jost,
        fontWeight = FontWeight.Medium,
        fontSize = 21.sp,
        lineHeight = 26.sp,
        letterSpacing = 0.2.sp,
    )
