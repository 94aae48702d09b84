/*
 * Turns a PlaceMentionUi into a maps link and an optional photo proxy URL, and shows both in a
 * tappable card. The card works out the photo URL on each composition and loads it with Coil,
 * sending the bearer token as an Authorization header. A tap launches an ACTION_VIEW intent for
 * mapsUri.
 */
package com.lanvotia.anyaudioguide.ui.common

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Picks the link in priority order: a non-blank trimmed place id, then a geo: URI when both
 * coordinates are set, then a search by name alone. The web links encode the name with URLEncoder,
 * so a space becomes '+'. The geo label uses Uri.encode, so a space becomes %20.
 */
fun PlaceMentionUi.mapsUri(): Uri {
    val encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8.toString())
    val placeId = mapsPlaceId?.trim().orEmpty()
    if (placeId.isNotEmpty()) {
        return Uri.parse(
            "https://www.google.com/maps/search/?api=1&query=$encodedName&query_place_id=$placeId",
        )
    }
    val lat = this.lat
    val lng = this.lng
    if (lat != null && lng != null) {
        val label = Uri.encode(name)
        // For example, lat 48.85, lng 2.35 and name "Le Cafe" give
        // geo:48.85,2.35?q=48.85,2.35(Le%20Cafe), a labelled pin at those coordinates.
        return Uri.parse("geo:$lat,$lng?q=$lat,$lng($label)")
    }
    return Uri.parse("https://www.google.com/maps/search/?api=1&query=$encodedName")
}

/**
 * Returns null when showPhoto is false or when neither the place id nor photoName is non-blank
 * after trimming. The place id takes precedence over photoName.
 */
fun placePhotoProxyUrl(apiRoot: String, mention: PlaceMentionUi): String? {
    if (!mention.showPhoto) return null
    // Ensures the root ends with exactly one added slash, so "v1/..." is never glued onto the last
    // path segment.
    val root = apiRoot.trim().let { if (it.endsWith("/")) it else "$it/" }
    val placeId = mention.mapsPlaceId?.trim().orEmpty()
    if (placeId.isNotEmpty()) {
        return root + "v1/places/photo?place_id=" + Uri.encode(placeId) + "&max_width=800"
    }
    val photo = mention.photoName?.trim().orEmpty()
    if (photo.isNotEmpty()) {
        return root + "v1/places/photo?name=" + Uri.encode(photo) + "&max_width=800"
    }
    return null
}

/**
 * Tappable place card that opens the place in maps. The photo is shown only when a bearer token is present.
 */
@Composable
fun PlaceMentionCard(
    mention: PlaceMentionUi,
    apiRoot: String,
    bearerToken: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val photoUrl = placePhotoProxyUrl(apiRoot, mention)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                // Catching ActivityNotFoundException turns the tap into a no-op instead of a crash
                // when no installed app handles the URI.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, mention.mapsUri()))
                } catch (_: ActivityNotFoundException) {
                }
            },
        shape = RoundedCornerShape(12.dp),
        color = BrandColors.cream,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(10.dp)) {
            // The image needs both a URL and a non-blank token. The spacer sits inside this
            // branch, so cards without a photo get no extra gap above the name.
            if (photoUrl != null && !bearerToken.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(photoUrl)
                        .addHeader("Authorization", "Bearer $bearerToken")
                        .crossfade(true)
                        .build(),
                    contentDescription = mention.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(8.dp))
            }
            Text(
                text = mention.name,
                style = MaterialTheme.typography.titleSmall,
                color = BrandColors.navy,
            )
            Text(
                text = stringResource(R.string.place_open_in_maps),
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.goldDeep,
            )
        }
    }
}
