/*
 * Builds the app's shared Compose styling: branded buttons, colour sets for Material 3 fields,
 * switches, checkboxes, chips and cards, a bottom action band, a navy top bar and a card. Every
 * colour comes from BrandColors, and the button variants choose their width, minimum height and
 * corner shape from the compact flag. The colour helpers return Material defaults objects that
 * callers pass to their own components. The two raised-gold modifiers work out corner radii in
 * pixels, the pill from the height and the chip from logical corners mirrored for RTL. They then
 * hand those radii to one private drawing routine, which strokes two nested rounded-rectangle
 * paths.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Used by the full-width primary and secondary buttons and by BrandCard; the compact button
 * variants switch to the 10dp BrandDialogCorner instead.
 */
val BrandCorner = RoundedCornerShape(14.dp)
/** Squarish corners used by the dialog design. */
val BrandDialogCorner = RoundedCornerShape(10.dp)
/** Brand buttons and panel controls use the same quiet corner treatment. */
private val brandNavyCorner = BrandDialogCorner

// Primary: gold filled button.
@Composable
fun BrandPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    /** Wraps its content at a 50dp minimum height instead of filling the width. */
    compact: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The size rules are appended to the caller's modifier, so the caller's own modifiers come
    // first in the chain. Compact keeps whatever width the caller set; otherwise the button spans
    // the full width at a 52dp minimum height.
    val sized = if (compact) modifier.heightIn(min = 50.dp)
    else modifier.fillMaxWidth().heightIn(min = 52.dp)
    // The shape follows the same flag as the size, so a compact button also gets the squarer
    // dialog corners.
    Button(
        onClick = onClick,
        modifier = sized,
        enabled = enabled,
        shape = if (compact) BrandDialogCorner else BrandCorner,
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandColors.gold,
            contentColor = BrandColors.onGold,
            disabledContainerColor = BrandColors.gold.copy(alpha = 0.4f),
            disabledContentColor = BrandColors.navy.copy(alpha = 0.45f),
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
        content = content,
    )
}

/**
 * Navy filled button with cream content, sized like the primary button but always using the 10dp
 * corner, whether compact or not.
 */
@Composable
fun BrandNavyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Both branches set the same 50dp minimum height; compact only drops fillMaxWidth.
    val sized = if (compact) modifier.heightIn(min = 50.dp)
    else modifier.fillMaxWidth().heightIn(min = 50.dp)
    Button(
        onClick = onClick,
        modifier = sized,
        enabled = enabled,
        shape = brandNavyCorner,
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandColors.navy,
            contentColor = BrandColors.cream,
            disabledContainerColor = BrandColors.navy.copy(alpha = 0.45f),
            disabledContentColor = BrandColors.cream.copy(alpha = 0.72f),
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
        content = content,
    )
}

/** Secondary for light surfaces defaults to navy; `lightOnDark = true` flips both onto a
 *  navy/dark surface so text and gold border stay legible. */
fun brandSecondaryContentColor(lightOnDark: Boolean): Color =
    if (lightOnDark) BrandColors.cream else BrandColors.navy

/**
 * On dark surfaces the border is solid gold; on light ones it is navy at 45% alpha, matching the
 * navy content colour from brandSecondaryContentColor.
 */
fun brandSecondaryBorderColor(lightOnDark: Boolean): Color =
    if (lightOnDark) BrandColors.gold else BrandColors.navy.copy(alpha = 0.45f)

/** Outlined variant to sit beside a BrandPrimaryButton. */
@Composable
fun BrandSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    lightOnDark: Boolean = false,
    compact: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Both colours are chosen once from lightOnDark, and the disabled content colour below is
    // derived from the same content colour at 40% alpha.
    val contentColor = brandSecondaryContentColor(lightOnDark)
    val borderColor = brandSecondaryBorderColor(lightOnDark)
    // Same sizing as BrandPrimaryButton, so a secondary button placed beside a primary one lines
    // up in height and width.
    val sized = if (compact) modifier.heightIn(min = 50.dp)
    else modifier.fillMaxWidth().heightIn(min = 52.dp)
    OutlinedButton(
        onClick = onClick,
        modifier = sized,
        enabled = enabled,
        shape = if (compact) BrandDialogCorner else BrandCorner,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = contentColor,
            disabledContentColor = contentColor.copy(alpha = 0.4f),
        ),
        border = BorderStroke(1.5.dp, borderColor),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
        content = content,
    )
}

// Outlined field colours for light surfaces or, with onDark, for dark ones.
@Composable
fun brandTextFieldColors(
    onDark: Boolean = false,
    lightContainer: Color = Color.White,
) = OutlinedTextFieldDefaults.colors(
    focusedTextColor = if (onDark) BrandColors.cream else BrandColors.ink,
    unfocusedTextColor = if (onDark) BrandColors.cream else BrandColors.ink,
    disabledTextColor = if (onDark) BrandColors.cream.copy(alpha = 0.4f) else BrandColors.ink.copy(alpha = 0.4f),
    errorTextColor = if (onDark) BrandColors.cream else BrandColors.ink,
    focusedContainerColor = if (onDark) Color.Transparent else lightContainer,
    unfocusedContainerColor = if (onDark) Color.Transparent else lightContainer,
    disabledContainerColor = if (onDark) Color.Transparent else lightContainer,
    errorContainerColor = if (onDark) Color.Transparent else lightContainer,
    cursorColor = BrandColors.gold,
    errorCursorColor = BrandColors.errorSoft,
    // Gold focus, muted resting outline, errorSoft for errors.
    focusedBorderColor = BrandColors.gold,
    unfocusedBorderColor = if (onDark) BrandColors.gold.copy(alpha = 0.55f) else BrandColors.navy.copy(alpha = 0.22f),
    disabledBorderColor = if (onDark) BrandColors.gold.copy(alpha = 0.55f) else BrandColors.navy.copy(alpha = 0.55f),
    errorBorderColor = BrandColors.errorSoft,
    focusedLabelColor = BrandColors.gold,
    unfocusedLabelColor = if (onDark) BrandColors.cream.copy(alpha = 0.75f) else BrandColors.navy.copy(alpha = 0.65f),
    errorLabelColor = BrandColors.errorSoft,
    focusedPlaceholderColor = if (onDark) BrandColors.cream.copy(alpha = 0.55f) else BrandColors.ink.copy(alpha = 0.55f),
    unfocusedPlaceholderColor = if (onDark) BrandColors.cream.copy(alpha = 0.55f) else BrandColors.ink.copy(alpha = 0.55f),
    disabledPlaceholderColor = if (onDark) BrandColors.cream.copy(alpha = 0.35f) else BrandColors.ink.copy(alpha = 0.35f),
)

// White thumb on a gold track when checked, on a faint navy track when not.
@Composable
fun brandSwitchColors() = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = BrandColors.gold,
    checkedBorderColor = Color.Transparent,
    uncheckedThumbColor = Color.White,
    uncheckedTrackColor = BrandColors.navy.copy(alpha = 0.22f),
    uncheckedBorderColor = Color.Transparent,
)

/**
 * Checked boxes fill with gold and carry a navy checkmark; unchecked boxes show a navy outline at
 * 45% alpha.
 */
@Composable
fun brandCheckboxColors() = CheckboxDefaults.colors(
    checkedColor = BrandColors.gold,
    uncheckedColor = BrandColors.navy.copy(alpha = 0.45f),
    checkmarkColor = BrandColors.navy,
)

/** Full-width action band with a hairline top edge; stacks its content with 8dp spacing. */
@Composable
fun BrandActionBand(
    modifier: Modifier = Modifier,
    ivory: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here: the background and the hairline are applied before the padding,
    // so both cover the full band rather than the padded inner area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (ivory) BrandColors.ivory else BrandColors.cream)
            .drawBehind {
                // drawBehind paints beneath the content, so the hairline sits along y = 0 across
                // the band's full measured width and stays under any child drawn at the top.
                drawLine(
                    color = BrandColors.hairline,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Warm cream chips with navy labels; disabled chips fade both the container and the label instead
 * of switching to other colours.
 */
@Composable
fun brandAssistChipColors() = AssistChipDefaults.assistChipColors(
    containerColor = BrandColors.creamWarm,
    labelColor = BrandColors.navy,
    disabledContainerColor = BrandColors.creamWarm.copy(alpha = 0.55f),
    disabledLabelColor = BrandColors.navy.copy(alpha = 0.4f),
)

/** Selected chips take a translucent gold fill with navy text. */
@Composable
fun brandFilterChipColors() = FilterChipDefaults.filterChipColors(
    containerColor = BrandColors.creamWarm,
    labelColor = BrandColors.navy,
    selectedContainerColor = BrandColors.gold.copy(alpha = 0.45f),
    selectedLabelColor = BrandColors.navy,
)

// Shared navy top bar with a cream title and gold icons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: TopAppBarScrollBehavior? = null,
) {
    // The scrolled container colour matches the resting one, so the bar stays navy when a
    // scrollBehavior collapses or lifts it.
    TopAppBar(
        title = {
            Text(
                text = title,
                color = BrandColors.cream,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        modifier = modifier,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = BrandColors.navy,
            scrolledContainerColor = BrandColors.navy,
            navigationIconContentColor = BrandColors.gold,
            titleContentColor = BrandColors.cream,
            actionIconContentColor = BrandColors.gold,
        ),
        scrollBehavior = scrollBehavior,
    )
}

/**
 * Shared with BrandCard so that other Card users can get the same colours; emphasized swaps plain
 * cream for warm cream and keeps ink content.
 */
@Composable
fun brandCardColors(emphasized: Boolean = false) =
    CardDefaults.cardColors(
        containerColor = if (emphasized) BrandColors.creamWarm else BrandColors.cream,
        contentColor = BrandColors.ink,
    )

/**
 * Flat card (zero elevation) set apart by a 1dp border: translucent gold when emphasized, the
 * hairline colour otherwise.
 */
@Composable
fun BrandCard(
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The emphasized flag drives both the container colour, via brandCardColors, and the border
    // colour, so the two always change together.
    Card(
        modifier = modifier,
        shape = BrandCorner,
        colors = brandCardColors(emphasized),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp,
        ),
        border = BorderStroke(
            1.dp,
            if (emphasized) BrandColors.gold.copy(alpha = 0.55f) else BrandColors.hairline,
        ),
    ) {
        // Content is a plain composable invoked inside the Card's own column content lambda, so
        // its children are stacked by that column.
        content()
    }
}

// Colours for the raised gold chip outline.
val RaisedGoldChipShadow = Color(0x290F2A4D)
/**
 * These colours are computed once when the file's top-level properties initialise, not on each
 * draw.
 */
private val raisedGoldChipBorder = BrandColors.gold.copy(alpha = 0.65f)
private val raisedGoldChipBorderBottom = BrandColors.goldDeep.copy(alpha = 0.9f)
private val raisedGoldChipHighlight = Color.White.copy(alpha = 0.75f)

/**
 * Makes every corner radius equal to half the height, giving round ends. For example, a 40px-tall
 * chip gets a 20px radius on all four corners.
 */
fun Modifier.raisedGoldPill(): Modifier = drawBehind {
    val radius = size.height / 2f
    drawRaisedGoldChip(radius, radius, radius, radius)
}

/** Draws the raised gold chip outline with per-corner radii, mirrored in RTL. */
fun Modifier.raisedGoldChip(
    topStart: Dp = 0.dp,
    topEnd: Dp = 0.dp,
    bottomEnd: Dp = 0.dp,
    bottomStart: Dp = 0.dp,
): Modifier = drawBehind {
    // The array keeps the parameters' logical order: index 0 topStart, 1 topEnd, 2 bottomEnd, 3
    // bottomStart.
    val values = floatArrayOf(
        topStart.toPx(), topEnd.toPx(), bottomEnd.toPx(), bottomStart.toPx(),
    )
    // In RTL, start is on the right. For example, topStart = 8dp and topEnd = 0dp gives a square
    // top-left corner and an 8dp top-right corner.
    val rtl = layoutDirection == LayoutDirection.Rtl
    // Map logical start/end corners onto physical left/right.
    drawRaisedGoldChip(
        topLeft = if (rtl) values[1] else values[0],
        topRight = if (rtl) values[0] else values[1],
        bottomRight = if (rtl) values[3] else values[2],
        bottomLeft = if (rtl) values[2] else values[3],
    )
}

/**
 * Draws two strokes over the whole draw area: an outer gold rule that darkens toward the bottom,
 * and an inner white highlight that shows only near the top.
 */
private fun DrawScope.drawRaisedGoldChip(
    topLeft: Float,
    topRight: Float,
    bottomRight: Float,
    bottomLeft: Float,
) {
    // The stroke is 1dp in pixels, for example 2px at density 2, which puts the outer path 1px
    // inside each edge.
    val stroke = 1.dp.toPx()
    // A stroke is centred on its path, so insetting the path by half the stroke keeps the whole
    // outer rule inside the drawn bounds.
    val inset = stroke / 2f
    // The corner radii are passed unchanged, so the outer path's corners keep the radii the caller
    // asked for.
    val path = raisedGoldChipPath(
        inset,
        inset,
        size.width - inset,
        size.height - inset,
        topLeft,
        topRight,
        bottomRight,
        bottomLeft,
    )
    // The gradient spans the draw area's height: plain gold at 65% alpha down to 72% of the
    // height, then blending into goldDeep at the bottom.
    drawPath(
        path = path,
        brush = Brush.verticalGradient(
            0f to raisedGoldChipBorder,
            0.72f to raisedGoldChipBorder,
            1f to raisedGoldChipBorderBottom,
        ),
        style = Stroke(width = stroke),
    )
    // Start the inner rule one stroke inside the outer rule: adjacent, not overlapping.
    val innerInset = stroke + inset
    // The inner radii shrink by one stroke so the inner rule follows the outer curve, clamped at
    // zero so square corners stay square. For example, with a 2px stroke, a 10px corner becomes
    // 8px and the inner path sits 3px in, covering 2px to 4px from the edge, right against the
    // outer rule's 0px to 2px.
    val innerPath = raisedGoldChipPath(
        innerInset,
        innerInset,
        size.width - innerInset,
        size.height - innerInset,
        (topLeft - stroke).coerceAtLeast(0f),
        (topRight - stroke).coerceAtLeast(0f),
        (bottomRight - stroke).coerceAtLeast(0f),
        (bottomLeft - stroke).coerceAtLeast(0f),
    )
    // White highlight along the top, fading out by 45% of the height.
    drawPath(
        path = innerPath,
        brush = Brush.verticalGradient(
            0f to raisedGoldChipHighlight,
            0.45f to Color.Transparent,
        ),
        style = Stroke(width = stroke),
    )
}

/**
 * Builds a closed rounded-rectangle outline in pixel coordinates. Each CornerRadius gets a single
 * value, so every corner is circular, with equal x and y radii.
 */
private fun raisedGoldChipPath(
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    topLeft: Float,
    topRight: Float,
    bottomRight: Float,
    bottomLeft: Float,
): Path = Path().apply {
    // A new Path is built on every call, so each draw pass creates two fresh paths and nothing is
    // shared between draws.
    addRoundRect(
        RoundRect(
            rect = Rect(left, top, right, bottom),
            topLeft = CornerRadius(topLeft),
            topRight = CornerRadius(topRight),
            bottomRight = CornerRadius(bottomRight),
            bottomLeft = CornerRadius(bottomLeft),
        ),
    )
}
