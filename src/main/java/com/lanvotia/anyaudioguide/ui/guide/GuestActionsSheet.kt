package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond
import com.lanvotia.anyaudioguide.ui.theme.jost

/**
 * The "guest options" sheet for a connected visitor.
 *
 *  - A Material 3 `ModalBottomSheet` (`skipPartiallyExpanded`) on the brand cream/navy surface.
 *  - A header of a gradient **initial-avatar** chip + the guest's name (Jost 500 21sp) + a
 *    muted status line, then a grouped ivory rounded list of rows separated by hairline
 *    dividers: Ban · Report · Block. Ban shows HOST-ONLY; Report + Block show for everyone.
 *  - Each row carries an icon + a rounded tile: gold for Ban/Report, error-red for Block.
 *    Block is the lone red row.
 *
 * Every action reports via its callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestActionsSheet(
    name: String,
    status: String,
    accent: Color,
    isHost: Boolean,
    onDismiss: () -> Unit,
    onBan: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    // With skipPartiallyExpanded the sheet opens fully and a swipe down goes straight to hidden,
    // with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val cardShape = RoundedCornerShape(12.dp)

    // Tapping a row only invokes its callback and never hides the sheet. The sheet stays up until
    // the caller stops composing it, typically after onDismiss or an action callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
        ),
        containerColor = BrandColors.cream,
        contentColor = BrandColors.navy,
        tonalElevation = 0.dp,
        scrimColor = BrandColors.navyDeep.copy(alpha = 0.62f),
        // The sheet draws no visible drag handle.
        dragHandle = {},
        // Lift the sheet content above the keyboard and the navigation bar.
        contentWindowInsets = {
            WindowInsets.ime.union(WindowInsets.navigationBars)
        },
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // ── Header: initial-avatar + name + muted status ──────────────────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(13.dp),
                modifier = Modifier.padding(
                    start = 20.dp,
                    top = 8.dp,
                    end = 20.dp,
                    bottom = 0.dp,
                ),
            ) {
                GuestSheetAvatar(name = name, accent = accent)

                // The weight gives the text column the width left after the 52dp avatar and 13dp
                // gap. A long name then wraps inside the row instead of pushing past the end
                // padding.
                Column(modifier = Modifier.weight(1f)) {
                    // A lineHeight of 26.25sp is 21sp × 1.25.
                    Text(
                        text = name,
                        color = BrandColors.navy,
                        fontFamily = jost,
                        fontWeight = FontWeight.Medium,
                        fontSize = 21.sp,
                        letterSpacing = 0.01.em,
                        lineHeight = 26.25.sp,
                    )
                    Text(
                        text = status,
                        color = BrandColors.onCreamMuted,
                        fontFamily = jost,
                        fontWeight = FontWeight.Light,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }

            // ── Grouped action list (ivory card + hairline dividers) ──────────────────────
            Column(
                modifier = Modifier
                    .padding(
                        start = 16.dp,
                        top = 16.dp,
                        end = 16.dp,
                        bottom = 0.dp,
                    )
                    .clip(cardShape)
                    .background(color = BrandColors.ivory)
                    .border(1.dp, BrandColors.navy.copy(alpha = 0.12f), cardShape),
            ) {
                // Ban — host-only.
                if (isHost) {
                    // The Ban row and its trailing divider share the isHost guard. For a non-host
                    // the card starts at Report with no stray leading divider.
                    GuestActionRow(
                        icon = Icons.Filled.PersonOff,
                        title = stringResource(R.string.user_safety_ban),
                        subtitle = stringResource(R.string.user_safety_ban_sub),
                        onClick = onBan,
                    )
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = BrandColors.navy.copy(alpha = 0.08f),
                    )
                }
                GuestActionRow(
                    icon = Icons.Filled.Flag,
                    title = stringResource(R.string.user_safety_report),
                    subtitle = stringResource(R.string.user_safety_report_sub),
                    onClick = onReport,
                )
                // Report and Block are always shown, so this divider between them is
                // unconditional.
                HorizontalDivider(
                    thickness = 1.dp,
                    color = BrandColors.navy.copy(alpha = 0.08f),
                )
                GuestActionRow(
                    icon = Icons.Filled.Block,
                    title = stringResource(R.string.user_safety_block),
                    subtitle = stringResource(R.string.user_safety_block_sub),
                    onClick = onBlock,
                    destructive = true,
                )
            }

            // This bottom gap sits inside the sheet's inset padding, above the navigation bar or
            // keyboard.
            Spacer(Modifier.height(26.dp))
        }
    }
}

/**
 * Header avatar — a gradient disc with the guest's first initial, ringed twice (accent ring →
 * cream ring). The gradient runs from a warm light shade into the per-user accent.
 */
@Composable
private fun GuestSheetAvatar(
    name: String,
    accent: Color,
) {
    // Offset is in pixels, not dp, so the gradient spans only about 44px diagonally from the
    // top-left corner. Past the end point the default clamp mode holds the accent colour, so on
    // dense screens most of the disc is plain accent.
    val gradient = Brush.linearGradient(
        colors = listOf(Color(0xFFE3D6C4), accent),
        start = Offset(0f, 0f),
        end = Offset(15f, 41f),
    )
    // Modifier order draws the rings. The accent fills the full 52dp, and each 2dp padding insets
    // the next layer. That leaves a 2dp accent ring, then a 2dp cream ring, then a 44dp gradient
    // disc (52 − 2·4). Reordering or dropping a padding merges the rings.
    Box(
        modifier = Modifier
            .size(52.dp)
            .background(color = accent, shape = CircleShape)
            .padding(2.dp)
            .background(color = BrandColors.cream, shape = CircleShape)
            .padding(2.dp)
            .background(brush = gradient, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = GuestActionsCopy.initialOf(name),
            color = BrandColors.navy,
            fontFamily = cormorantGaramond,
            fontWeight = FontWeight.Medium,
            fontSize = 21.sp,
        )
    }
}

/**
 * One action row — a rounded icon-tile, a Jost title (overridden to the error-red token for
 * the destructive Block row), and a Jost 300 muted description. Full-row tap target.
 */
@Composable
private fun GuestActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    destructive: Boolean = false,
) {
    // The destructive flag swaps title, tile and icon colours together to the error token.
    // Non-destructive rows get a navy title, a 16% gold tile and a goldDeep icon.
    val titleColor = if (destructive) BrandColors.errorSoft else BrandColors.navy
    val tileFill = if (destructive) {
        BrandColors.errorSoft.copy(alpha = 0.1f)
    } else {
        BrandColors.gold.copy(alpha = 0.16f)
    }
    val iconTint = if (destructive) BrandColors.errorSoft else BrandColors.goldDeep

    // clickable comes before padding, so the ripple and tap area cover the padded area too, making
    // the whole row the target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = 14.dp,
                vertical = 13.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // Rounded icon-tile — gold/red tinted.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(color = tileFill, shape = RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description. The title text beside it names the action for
            // accessibility services.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(19.dp),
            )
        }

        // The text column takes the width left after the 38dp tile and 13dp gap, so long subtitles
        // wrap here.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = titleColor,
                fontFamily = jost,
                fontWeight = FontWeight.Normal,
                fontSize = 15.5.sp,
            )
            // An 18sp line height keeps wrapped subtitle lines readable at 12.5sp.
            Text(
                text = subtitle,
                color = BrandColors.onCreamMuted,
                fontFamily = jost,
                fontWeight = FontWeight.Light,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Texts of the guest actions sheet: the avatar initial and the "since" time of the status line. */
internal object GuestActionsCopy {
    private val sinceFormat = java.time.format.DateTimeFormatter.ofPattern("HH:mm")

    /** First letter or digit of [name], upper-cased; "?" when it has none. */
    fun initialOf(name: String): String =
        name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"

    /** Local time of day at which the listener joined, for example "14:05". */
    fun formatSinceTime(joinedAtMs: Long): String =
        java.time.Instant.ofEpochMilli(joinedAtMs)
            .atZone(java.time.ZoneId.systemDefault())
            .format(sinceFormat)
}
