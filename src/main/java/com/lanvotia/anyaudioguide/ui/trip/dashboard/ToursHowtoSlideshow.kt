/*
 * Builds a tours how-to slideshow in Compose, along with a full-screen overlay that shows it once
 * as a coach mark. The fixed ToursHowtoSlides list is paged horizontally by ToursHowtoSlideshow,
 * which shows a row of indicator dots under the pager. Each page goes through HowtoSlideCard,
 * which lays out a numbered badge, the title, the body, a two-column grid of HowtoFeatureChip
 * items and an illustration. The only state is the pager's current page, which the dots read to
 * mark the selected slide. HowtoSlideshowSpotlight puts the slideshow on a dimmed scrim, and both
 * its button and system back call the same onGotIt callback.
 */
package com.lanvotia.anyaudioguide.ui.trip.dashboard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond

/**
 * The position in this list decides the pager page, and step is the number drawn in the badge, so
 * reordering slides needs their step values edited too. The slides carry 2, 4, 2, 3, 3 and 3
 * features, which the card places two per row: four features make two full rows and three make one
 * full row plus a half row.
 */
val ToursHowtoSlides = listOf(
    HowtoSlide(
        step = 1,
        titleRes = R.string.howto_slide_1_title,
        bodyRes = R.string.howto_slide_1_body,
        illustrationRes = R.drawable.howto_slide_1,
        features = listOf(
            HowtoFeature(Icons.Default.Edit, R.string.howto_slide_1_feat_type),
            HowtoFeature(Icons.Default.Mic, R.string.howto_slide_1_feat_voice),
        ),
    ),
    HowtoSlide(
        step = 2,
        titleRes = R.string.howto_slide_2_title,
        bodyRes = R.string.howto_slide_2_body,
        illustrationRes = R.drawable.howto_slide_2,
        features = listOf(
            HowtoFeature(Icons.Default.Public, R.string.howto_slide_2_feat_where),
            HowtoFeature(Icons.Default.CalendarMonth, R.string.howto_slide_2_feat_how_long),
            HowtoFeature(Icons.Default.FavoriteBorder, R.string.howto_slide_2_feat_matters),
            HowtoFeature(Icons.Default.Speed, R.string.howto_slide_2_feat_pace),
        ),
    ),
    HowtoSlide(
        step = 3,
        titleRes = R.string.howto_slide_3_title,
        bodyRes = R.string.howto_slide_3_body,
        illustrationRes = R.drawable.howto_slide_3,
        features = listOf(
            HowtoFeature(Icons.Default.Mic, R.string.howto_slide_3_feat_talk),
            HowtoFeature(Icons.AutoMirrored.Filled.Chat, R.string.howto_slide_3_feat_type),
        ),
    ),
    HowtoSlide(
        step = 4,
        titleRes = R.string.howto_slide_4_title,
        bodyRes = R.string.howto_slide_4_body,
        illustrationRes = R.drawable.howto_slide_4,
        features = listOf(
            HowtoFeature(Icons.Default.Place, R.string.howto_slide_4_feat_itinerary),
            HowtoFeature(Icons.Default.AccountBalance, R.string.howto_slide_4_feat_history),
            HowtoFeature(Icons.Default.StarBorder, R.string.howto_slide_4_feat_recs),
        ),
    ),
    HowtoSlide(
        step = 5,
        titleRes = R.string.howto_slide_5_title,
        bodyRes = R.string.howto_slide_5_body,
        illustrationRes = R.drawable.howto_slide_5,
        features = listOf(
            HowtoFeature(Icons.Default.Headset, R.string.howto_slide_5_feat_car),
            HowtoFeature(Icons.Default.PhotoCamera, R.string.howto_slide_5_feat_see),
            HowtoFeature(Icons.Default.GraphicEq, R.string.howto_slide_5_feat_bg),
        ),
    ),
    HowtoSlide(
        step = 6,
        titleRes = R.string.howto_slide_6_title,
        bodyRes = R.string.howto_slide_6_body,
        illustrationRes = R.drawable.howto_slide_6,
        features = listOf(
            HowtoFeature(Icons.Default.BookmarkBorder, R.string.howto_slide_6_feat_saved),
            HowtoFeature(Icons.Default.Collections, R.string.howto_slide_6_feat_memories),
            HowtoFeature(Icons.Default.Share, R.string.howto_slide_6_feat_share),
        ),
    ),
)

@Composable
fun ToursHowtoSlideshow(modifier: Modifier = Modifier) {
    // The list is a top-level val that never changes, so remember only keeps the same reference
    // across recompositions.
    val slides = remember { ToursHowtoSlides }
    // The page count is a lambda that the pager reads, so six slides give pages 0 to 5; an empty
    // list would give a pager with no pages and an empty dot row.
    val pagerState = rememberPagerState(pageCount = { slides.size })

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // HowtoSlideCard uses fillMaxSize, so this fixed 268dp height sets the height of every
        // card, however much text a slide has.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(268.dp),
        ) { page ->
            HowtoSlideCard(slide = slides[page])
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One dot per slide, matched against currentPage, which the pager updates as a swipe
            // settles. The selected dot is 8dp in solid deep gold, and the rest are 7dp in
            // translucent gold, so the size change also makes the active dot stand out.
            slides.indices.forEach { index ->
                val selected = pagerState.currentPage == index
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(if (selected) 8.dp else 7.dp)
                        .clip(CircleShape)
                        .background(
                            if (selected) BrandColors.goldDeep
                            else BrandColors.gold.copy(alpha = 0.35f),
                        ),
                )
            }
        }
    }
}

@Composable
private fun HowtoSlideCard(slide: HowtoSlide) {
    // The same shape goes to both clip and border, so the outline follows the rounded corners of
    // the cream background.
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(BrandColors.cream)
            .border(1.dp, BrandColors.gold.copy(alpha = 0.55f), shape)
            .padding(start = 14.dp, top = 14.dp, end = 6.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights split the width left after padding and the 4dp gap: 1.15 of 2.1, about 55%,
        // goes to this text column and the rest to the illustration.
        Column(
            modifier = Modifier
                .weight(1.15f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 28dp gold circle holds the slide's step number, which comes from the step
                // field and not from the pager index.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(BrandColors.gold),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = slide.step.toString(),
                        color = BrandColors.navy,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                // With weight 1f this 1dp line takes all the row width left after the badge, so it
                // runs to the column's right edge.
                Box(
                    Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(BrandColors.gold.copy(alpha = 0.55f)),
                )
            }

            Text(
                text = stringResource(slide.titleRes),
                color = BrandColors.navy,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = cormorantGaramond,
                ),
            )
            Text(
                text = stringResource(slide.bodyRes),
                color = BrandColors.navy.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodySmall,
            )

            // The column fills the card height, so this weighted spacer absorbs the free space and
            // pins the feature grid to the bottom of the text column.
            Spacer(Modifier.weight(1f))

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // chunked(2) groups the features into rows of two; three features [a, b, c] become
                // [[a, b], [c]].
                slide.features.chunked(2).forEach { rowFeatures ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowFeatures.forEach { feature ->
                            HowtoFeatureChip(feature = feature, modifier = Modifier.weight(1f))
                        }
                        // A lone chip in the last row gets a weighted spacer beside it, so it
                        // keeps half the width and lines up with the chips above instead of
                        // stretching across the row.
                        if (rowFeatures.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // The illustration is decorative, so contentDescription is null. Fit scales it to the
        // weighted area without cropping, and BottomEnd pins it to the card's bottom-right corner.
        Image(
            painter = painterResource(slide.illustrationRes),
            contentDescription = null,
            modifier = Modifier
                .weight(0.95f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
            alignment = Alignment.BottomEnd,
        )
    }
}

@Composable
private fun HowtoFeatureChip(feature: HowtoFeature, modifier: Modifier = Modifier) {
    // The caller's modifier carries weight(1f), which gives each chip an equal share of its row.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(BrandColors.gold.copy(alpha = 0.55f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = feature.icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = BrandColors.navy,
            )
        }
        // Labels wrap to at most two lines, so a long translation can't push the grid taller than
        // two lines per chip.
        Text(
            text = stringResource(feature.labelRes),
            color = BrandColors.navy.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
        )
    }
}

@Composable
fun HowtoSlideshowSpotlight(
    onGotIt: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back triggers the same dismiss as the button. The handler is only registered while
    // this overlay is in composition.
    BackHandler(onBack = onGotIt)
    // A remembered interaction source with no indication lets the scrim consume clicks without
    // showing a ripple.
    val scrim = remember { MutableInteractionSource() }
    // Background and clickable come before systemBarsPadding, so the scrim covers and catches taps
    // on the whole screen, including behind the system bars. Only the centered content is inset.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BrandColors.navy.copy(alpha = 0.78f))
            // Consumes taps on the scrim so they don't reach the content beneath.
            .clickable(interactionSource = scrim, indication = null) { }
            .systemBarsPadding()
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Called without a modifier, so the slideshow takes the column's full width through
            // its own fillMaxWidth.
            ToursHowtoSlideshow()
            // This is the only visible way to dismiss the overlay, since scrim taps do nothing.
            Button(
                onClick = onGotIt,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandColors.gold,
                    contentColor = BrandColors.navy,
                ),
            ) {
                // The label is a string resource, so its text depends on the user's locale.
                Text(stringResource(R.string.coach_got_it))
            }
        }
    }
}
