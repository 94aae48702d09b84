/*
 * Shows a locally stored image as a small rounded thumbnail with a close button beside it, in one
 * row. Tapping the thumbnail calls onImageClick, which does nothing by default, and tapping the
 * button calls onDiscard. The composable keeps no state, so the caller owns the path and decides
 * what opening or discarding the image does.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import java.io.File

@Composable
fun PendingImageThumb(
    imagePath: String,
    onDiscard: () -> Unit,
    onImageClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Coil's ImageRequest.Builder needs an Android context, which is taken here from the
        // composition.
        val context = LocalContext.current
        // The path is wrapped in a File so Coil loads it from local storage, and crossfade fades
        // the image in once it is decoded. Clip comes before border and clickable, so the crop,
        // the gold outline and the touch ripple all follow the same 8 dp corners. Crop fills the
        // 44 dp square without empty bands, and the test tag lets UI tests find the thumbnail.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(File(imagePath))
                .crossfade(true)
                .build(),
            contentDescription = stringResource(R.string.chat_pending_photo_cd),
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    1.dp,
                    BrandColors.gold.copy(alpha = 0.55f),
                    RoundedCornerShape(8.dp)
                )
                .clickable(onClick = onImageClick)
                .testTag("pending_send_photo"),
            contentScale = ContentScale.Crop
        )
        // The button is 36 dp but its icon is 18 dp, so the tap area is larger than the drawn
        // cross. The content color tints the icon a translucent navy.
        IconButton(
            onClick = onDiscard,
            modifier = Modifier.size(36.dp),
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = BrandColors.navy.copy(alpha = 0.55f)
            )
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.chat_remove_photo_cd),
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
