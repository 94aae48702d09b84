/*
 * Renders a horizontally scrolling row of storytelling-mode chips for the guide screen. The chips
 * come from StorytellingModes.resolveQuickReplies, which turns the suggested mode ids into modes,
 * and tapping a chip hands its StorytellingMode to the caller's onModeClick. One enabled flag dims
 * and disables every chip together. When there are any modes, a gradient overlay is laid over the
 * row's right end.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.lanvotia.anyaudioguide.ui.theme.jost

import com.lanvotia.anyaudioguide.domain.model.StorytellingMode
import com.lanvotia.anyaudioguide.domain.model.StorytellingModes
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

@Composable
fun StorytellingModeRow(
    onModeClick: (StorytellingMode) -> Unit,
    enabled: Boolean,
    suggestedModeIds: List<String> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // The modes are resolved again only when suggestedModeIds changes (compared by equality), so
    // recompositions caused by enabled or a new onModeClick lambda reuse the cached list.
    val modes = remember(suggestedModeIds) {
        StorytellingModes.resolveQuickReplies(suggestedModeIds)
    }

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws its children in declaration order, so the fade declared after this row is
        // painted on top of the trailing chips.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            items(
                items = modes,
                key = { mode -> mode.id },
            ) { mode ->
                StorytellingModeItem(
                    mode = mode,
                    enabled = enabled,
                    onClick = { onModeClick(mode) },
                )
            }
        }

        // Fade-out edge hinting that the row scrolls further
        if (modes.isNotEmpty()) {
            // The fade runs from transparent cream to opaque cream across the last 30dp, and its
            // 28dp height matches a chip's height.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(30.dp)
                    .height(28.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                BrandColors.cream.copy(alpha = 0f),
                                BrandColors.cream,
                            )
                        )
                    ),
            )
        }
    }
}

/** One quick-reply chip: the mode's label in a gold-outlined pill; tapping sends the mode. */
@Composable
private fun StorytellingModeItem(
    mode: StorytellingMode,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // With a 28dp chip height, a 14dp corner radius gives the pill fully round ends, and clip and
    // border share this shape so both follow the same outline.
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here: clip before clickable keeps the ripple inside the pill, and
    // padding after clickable keeps the padded area tappable.
    Text(
        text = mode.labelRes?.let { stringResource(it) } ?: mode.label,
        modifier = Modifier
            .height(28.dp)
            .clip(shape)
            .border(1.dp, BrandColors.gold.copy(alpha = if (enabled) 0.7f else 0.3f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = BrandColors.navy.copy(alpha = if (enabled) 1f else 0.45f),
        fontFamily = jost,
        fontSize = 13.sp,
        maxLines = 1,
    )
}
