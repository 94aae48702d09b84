/*
 * Renders a message whose place names become underlined, clickable links that open a map view,
 * followed by optional photo cards. The composable keeps only mentions that can be linked, builds
 * the styled text with buildPlaceMentionAnnotatedString, and stacks one PlaceMentionCard per
 * photo-eligible mention below the text. Link matching takes the longest names first and finds
 * every case-insensitive occurrence that does not overlap an earlier match. It then emits plain
 * text and links in text order.
 */
package com.lanvotia.anyaudioguide.ui.common

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** Inline name links + optional photo cards under a message. */
@Composable
fun PlaceMentionMessageBody(
    text: String,
    mentions: List<PlaceMentionUi>,
    apiRoot: String,
    bearerToken: String?,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    linkColor: Color = Color(0xFF1565C0),
    showPhotoCards: Boolean = true,
) {
    val context = LocalContext.current
    // Keyed on mentions, so the filter reruns only when the mention list changes.
    val linkable = remember(mentions) {
        mentions.filter { it.linkableInMessage() }
    }
    val annotated = remember(text, linkable, linkColor) {
        buildPlaceMentionAnnotatedString(
            text = text,
            linkable = linkable,
            linkColor = linkColor,
            onOpen = { mention ->
                try {
                    // If no app can handle the map intent, the exception is swallowed and the tap
                    // does nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, mention.mapsUri()))
                } catch (_: ActivityNotFoundException) {
                }
            },
        )
    }
    // Not wrapped in remember, so the list is filtered again on every recomposition.
    val photoMentions = if (showPhotoCards) {
        placeMentionPhotoCards(mentions)
    } else {
        emptyList()
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = annotated,
            color = textColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (photoMentions.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                photoMentions.forEach { mention ->
                    PlaceMentionCard(
                        mention = mention,
                        apiRoot = apiRoot,
                        bearerToken = bearerToken,
                    )
                }
            }
        }
    }
}

const val MAX_PLACE_MENTION_PHOTO_CARDS = 5

fun PlaceMentionUi.showAsPhotoCard(): Boolean =
    showPhoto && !mapsPlaceId.isNullOrBlank()

/**
 * Keeps input order and takes only the first maxCards qualifying mentions; for example, 7
 * qualifying mentions yield the first 5.
 */
fun placeMentionPhotoCards(
    mentions: List<PlaceMentionUi>,
    maxCards: Int = MAX_PLACE_MENTION_PHOTO_CARDS,
): List<PlaceMentionUi> =
    mentions
        .filter { it.showAsPhotoCard() }
        .take(maxCards)

/**
 * A mention needs both a non-blank place id and a non-blank name to become a link.
 */
fun PlaceMentionUi.linkableInMessage(): Boolean =
    !mapsPlaceId.isNullOrBlank() && name.isNotBlank()

/**
 * Marks the half-open range [start, endExclusive) in the original text.
 */
private data class MentionSpan(
    val start: Int,
    val endExclusive: Int,
    val mention: PlaceMentionUi,
)

fun buildPlaceMentionAnnotatedString(
    text: String,
    linkable: List<PlaceMentionUi>,
    linkColor: Color = Color(0xFF1565C0),
    onOpen: (PlaceMentionUi) -> Unit,
): AnnotatedString {
    if (text.isEmpty() || linkable.isEmpty()) {
        return buildAnnotatedString { append(text) }
    }
    // Longest names claim their ranges first, so "Central Park Zoo" wins over a later "Central
    // Park" match, which overlaps and is dropped.
    val sorted = linkable.sortedByDescending { it.name.length }
    val spans = mutableListOf<MentionSpan>()
    // Matching is case-insensitive; offsets are found in the original text itself and used to
    // cut it.
    for (mention in sorted) {
        val name = mention.name.trim()
        // After trimming, names shorter than two characters are never matched.
        if (name.length < 2) continue
        var index = 0
        while (index <= text.length - name.length) {
            val start = text.indexOf(name, startIndex = index, ignoreCase = true)
            if (start < 0) break
            val endExclusive = start + name.length
            // The ranges are half-open, so [0,5) and [5,8) touch without overlapping and both are
            // kept.
            val overlaps = spans.any { span ->
                start < span.endExclusive && endExclusive > span.start
            }
            if (!overlaps) {
                spans += MentionSpan(start, endExclusive, mention)
            }
            // Advancing by one instead of by the name length still tries overlapping hits; "aa" in
            // "aaa" is found at 0, then at 1, where it is rejected.
            index = start + 1
        }
    }
    if (spans.isEmpty()) {
        return buildAnnotatedString { append(text) }
    }
    // Spans never overlap, so sorting by start lets a single cursor walk the text without going
    // backwards.
    spans.sortBy { it.start }
    return buildAnnotatedString {
        var pos = 0
        for (span in spans) {
            if (span.start > pos) {
                append(text.substring(pos, span.start))
            }
            withLink(
                LinkAnnotation.Clickable(
                    tag = "place:${span.mention.mapsPlaceId}",
                    linkInteractionListener = { onOpen(span.mention) },
                ),
            ) {
                withStyle(
                    SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
                ) {
                    // Appends the slice of the original text, so the text's own casing is shown
                    // rather than the mention's.
                    append(text.substring(span.start, span.endExclusive))
                }
            }
            pos = span.endExclusive
        }
        // Appends any text after the last link.
        if (pos < text.length) {
            append(text.substring(pos))
        }
    }
}
