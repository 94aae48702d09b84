/*
 * Draws a circular profile avatar that shows a remote image fetched with a bearer token, or a text
 * monogram when either the URL or the token is missing or blank. The outer box supplies the size,
 * clip, ivory border and gradient fill that both branches sit on.
 */
package com.lanvotia.anyaudioguide.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.ui.theme.cormorantGaramond

@Composable
fun ProfileAvatar(
    avatarUrl: String?,
    monogram: String,
    bearerToken: String?,
    modifier: Modifier = Modifier,
    size: Dp = 88.dp,
    contentDescription: String? = null
) {
    // The context is read here because ImageRequest.Builder needs it, and LocalContext can only be
    // read during composition.
    val context = LocalContext.current
    // The image is requested with an authorization header, so it is only fetched when both URL and token are present.
    val canLoad = !avatarUrl.isNullOrBlank() && !bearerToken.isNullOrBlank()
    // The clip comes before the border and background, so both are drawn inside the circle. The
    // size applies to the whole avatar and is 88 dp unless the caller passes another.
    Box(
        modifier =
            modifier
                .size(size)
                .clip(CircleShape)
                .border(3.dp, BrandColors.ivory, CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFFDFE7EE), Color(0xFFB9C6D3))
                    )
                ),
        contentAlignment = Alignment.Center
    ) {
        if (canLoad) {
            // The memory cache is keyed by the URL alone, so another avatar with the same URL
            // reuses the cached bitmap whatever its token. Nothing is written to disk. The image
            // fills the box and is cropped to cover it. Until it arrives, or if the request fails,
            // only the gradient shows.
            AsyncImage(
                model =
                    ImageRequest.Builder(context)
                        .data(avatarUrl)
                        .memoryCacheKey(avatarUrl)
                        .diskCacheKey(avatarUrl)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .addHeader("Authorization", "Bearer $bearerToken")
                        .crossfade(true)
                        .build(),
                contentDescription = contentDescription,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // The monogram is drawn as given, with no trimming or length limit, so callers decide
            // how many letters fit the chosen size.
            Text(
                text = monogram,
                style =
                    MaterialTheme.typography.displaySmall.copy(
                        fontFamily = cormorantGaramond,
                        fontWeight = FontWeight.SemiBold,
                        color = BrandColors.navy
                    )
            )
        }
    }
}
