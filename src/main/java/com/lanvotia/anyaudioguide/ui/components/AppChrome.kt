/*
 * Builds shared Compose screen chrome. It provides a snackbar host, a top bar and a sub-header
 * drawn over a cropped background image under a dark scrim, and a textured strip for the system
 * navigation bar inset. unmuteHintForHandsFree puts an icon token from SnackbarIcons into a
 * message string. When that message is shown through AppChromeSnackbarHost, SnackbarIconText finds
 * each token with SnackbarIcons.tokenPattern and draws it as an inline gold icon. Each header
 * stacks image, scrim and content in one Box, so the content alone sets the height.
 */
package com.lanvotia.anyaudioguide.ui.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond

@Composable
fun AppChromeSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // The custom snackbar slot renders only the message text through SnackbarIconText, so an
    // action label or dismiss action in the snackbar data is not drawn.
    SnackbarHost(
        hostState = hostState,
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(Alignment.Top)
            .padding(horizontal = 12.dp),
        snackbar = { data -> SnackbarIconText(data.visuals.message) },
    )
}

/** Unmute hint for hands-free screens, or null when sound is fully on. */
fun unmuteHintForHandsFree(
    context: Context,
    mode: GuideSoundMode,
): String? {
    // Full sound needs no hint, so callers get null and can skip the snackbar.
    if (mode == GuideSoundMode.Full) return null
    val icon = SnackbarIcons.forSoundMode(mode)
    // The icon token is passed as a format argument, so the resulting message carries the token
    // that SnackbarIconText later replaces with an icon.
    return context.getString(R.string.hands_free_unmute_hint, icon)
}

/** Snackbar text in which icon tokens render as inline gold icons. */
@Composable
private fun SnackbarIconText(message: String) {
    val cd = stringResource(R.string.guide_cd_sound_button)
    // This map is rebuilt on every recomposition and keyed by token text, so repeated occurrences
    // of the same token share one entry.
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    val annotated = buildAnnotatedString {
        var cursor = 0
        // Text between matches is copied verbatim. For example, if a match covers indices 2..4 of
        // a 7-character message, "ab" is appended, then the icon, cursor becomes 5, and the tail
        // from index 5 is appended after the loop.
        SnackbarIcons.tokenPattern.findAll(message).forEach { match ->
            append(message.substring(cursor, match.range.first))
            val icon = SnackbarIcons.iconFor(match.value)
            // A token with no known icon appends nothing but still advances the cursor, so it
            // disappears from the shown text.
            if (icon != null) {
                inlineContent[match.value] = InlineTextContent(
                    Placeholder(
                        width = 1.3.em,
                        height = 1.3.em,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                    ),
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = BrandColors.gold,
                    )
                }
                // Every icon uses the same sound-button description as its alternate text, so
                // accessibility services read that label in place of the icon.
                appendInlineContent(match.value, cd)
            }
            // IntRange.last is inclusive, hence the +1 to resume right after the match.
            cursor = match.range.last + 1
        }
        // Appends the remainder after the last match; with no matches this is the whole message.
        append(message.substring(cursor))
    }
    Text(
        text = annotated,
        inlineContent = inlineContent,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun AppChromeTopBar(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    showColumnMark: Boolean = true,
    mutedSubtitle: Boolean = false,
    navigationIcon: @Composable (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The Box takes the Row's size, and the image and scrim use matchParentSize, so they fill the
    // area behind the content without changing its height.
    Box(modifier = modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(R.drawable.login_bg_top),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
        )
        // A 42% black scrim darkens the photo so the white title stays readable.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.42f)),
        )
        // Only the content is pushed below the status bar; the image and scrim still extend behind
        // it. Bottom padding is added only when a subtitle will be shown.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp)
                .padding(top = 4.dp, bottom = if (subtitle.isNullOrBlank()) 0.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            navigationIcon?.invoke()
            if (showColumnMark) {
                Image(
                    painter = painterResource(R.drawable.ic_column_mark),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = if (navigationIcon == null) 8.dp else 0.dp)
                        .size(40.dp)
                        .shadow(elevation = 10.dp, shape = CircleShape)
                        .clip(CircleShape),
                )
            }
            // weight(1f) gives the text all remaining width, which pushes actions to the end and
            // lets a long title ellipsize on one line.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineMedium.copy(
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = cormorantGaramond,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = if (mutedSubtitle) Color.White.copy(alpha = 0.72f) else BrandColors.gold,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            actions()
        }
    }
}

@Composable
fun AppChromeSubTop(
    highlight: String,
    rest: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    bottomContent: @Composable (() -> Unit)? = null,
    bottomPadding: Dp? = null,
) {
    // An explicit bottomPadding always wins; otherwise it is 14dp with bottomContent and 22dp
    // without.
    val effectiveBottomPadding = bottomPadding ?: if (bottomContent != null) 14.dp else 22.dp
    // When all three strings are blank, the 8dp top padding is dropped so bottomContent sits flush
    // at the top.
    val hasOnlyBottomContent = highlight.isBlank() && rest.isBlank() && subtitle.isBlank()
    Box(modifier = modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(R.drawable.login_bg_top),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.Center,
        )
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.42f)),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = if (hasOnlyBottomContent) 0.dp else 8.dp, bottom = effectiveBottomPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The headline is shown if either part has text; a blank highlight is still appended,
            // which adds no visible text.
            if (!highlight.isBlank() || !rest.isBlank()) {
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = BrandColors.gold,
                                fontWeight = FontWeight.Medium,
                            ),
                        ) {
                            append(highlight)
                        }
                        if (rest.isNotBlank()) {
                            // The rest is slightly translucent white, set apart from the gold
                            // highlight in the same line.
                            withStyle(SpanStyle(color = Color.White.copy(alpha = 0.88f))) {
                                append(rest)
                            }
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // bottomContent goes last in the column and gets the same 10dp spacing as the text
            // above it.
            bottomContent?.invoke()
        }
    }
}

/**
 * Fills the system navigation bar area with a texture under a 30% black scrim. It is meant to sit
 * at the bottom of a screen.
 */
@Composable
fun AppChromeSystemNavInset(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(R.drawable.btn_create_tour_texture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.30f)),
        )
        // This spacer alone sets the Box height to the navigation bar inset, so the texture
        // collapses to zero height when that inset is zero.
        Spacer(
            modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars),
        )
    }
}
