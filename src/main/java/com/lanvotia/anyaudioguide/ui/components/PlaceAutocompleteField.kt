/*
 * Renders a place search field whose dropdown sits inside the same bordered box, and it holds no
 * search state of its own. The caller owns the query, the suggestion list and the resolved
 * subtitle, and it passes each of them back in after it handles the callbacks. Edits go out
 * through onQueryChange. Tapping a row drops focus, hides the keyboard and then calls onPick,
 * while the clear-X calls onClear. Focus comes from the interaction source shared with the text
 * field, and together with loading and error it picks the outline colour and the gold halo. The
 * dropdown holds up to eight suggestion rows, which can be height-capped and scrollable, followed
 * by an optional map row.
 */
package com.lanvotia.anyaudioguide.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.theme.BrandColors

/**
 * Autocomplete place-name input. UI-only: fetching suggestions and place
 * details is the caller's concern.
 *
 * The resolved place shows as a [resolvedSubtitle] caption under the typed
 * query (tall mode only); a dropdown of [suggestions] shows while typing;
 * [onSetOnMap] renders a trailing "Set on map" row. Two densities: [tall]
 * (88dp) and compact (54dp).
 *
 *  - [resolvedSubtitle]: caption under the query and part of the clear-X gate;
 *    null = nothing resolved (no caption).
 *  - [suggestions]: rows with name, optional subtitle and optional
 *    [PlaceAutocompleteSuggestion.distance]. At most 8 rows are shown.
 *  - [showCaption]: draws the instruction caption under the field.
 */
@Composable
fun PlaceAutocompleteField(
    query: String,
    resolvedSubtitle: String?,
    suggestions: List<PlaceAutocompleteSuggestion>,
    onQueryChange: (String) -> Unit,
    onPick: (PlaceAutocompleteSuggestion) -> Unit,
    onClear: () -> Unit,
    /** Trailing "Set on map" dropdown row; null = hidden. */
    onSetOnMap: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    /** Null = the default search placeholder string. */
    placeholder: String? = null,
    /** Spinner instead of the clear-X. */
    isLoading: Boolean = false,
    /** Instruction caption under the field. */
    showCaption: Boolean = true,
    /** 88dp two-line field (true, default) vs the shorter 54dp one-line field. */
    tall: Boolean = true,
    /** Destructive outline. */
    isError: Boolean = false,
    /** Optional scroll cap on the suggestions list. Unspecified (default) =
     *  the list renders uncapped. The map row stays outside the cap (it is
     *  the dropdown footer, always visible). */
    suggestionsMaxHeight: Dp = Dp.Unspecified,
) {
    // The content descriptions are read here because stringResource is composable and cannot be
    // called inside the non-composable semantics block below.
    val resolvedPlaceholder = placeholder ?: stringResource(R.string.place_search_placeholder)
    val fieldContentDescription = stringResource(R.string.place_cd_field)
    val clearContentDescription = stringResource(R.string.place_cd_clear)
    // remember keeps one interaction source across recompositions; a fresh one on each pass would
    // lose the focus state that focused collects from it.
    val interaction = remember { MutableInteractionSource() }
    // This becomes true only while the BasicTextField holds focus, because that field receives
    // this same source as its interactionSource.
    val focused by interaction.collectIsFocusedAsState()
    val focusManager = LocalFocusManager.current
    // The keyboard controller can be null, which is why picking a row calls hide through a safe
    // call.
    val keyboard = LocalSoftwareKeyboardController.current

    // A whitespace-only subtitle counts as nothing resolved, so "  " shows no caption and does not
    // keep the clear-X visible.
    val hasResolved = !resolvedSubtitle.isNullOrBlank()
    // Clear-X shows while typing or when a place is resolved.
    val showClear = query.isNotBlank() || hasResolved
    // The map row's presence depends only on whether a handler was passed, not on the query or the
    // suggestions.
    val showMapRow = onSetOnMap != null
    // With no suggestions but onSetOnMap set, the dropdown still opens and contains just the
    // divider and the map row.
    val listOpen = suggestions.isNotEmpty() || showMapRow
    val corner = 10.dp
    // Gold ring while focused, listing results or loading.
    val active = focused || suggestions.isNotEmpty() || isLoading
    // Error takes precedence over activity, so a focused field with isError true gets the faded
    // trafficJam outline, and the halo below is also turned off.
    val borderColor = when {
        isError -> BrandColors.trafficJam.copy(alpha = 0.55f)
        active -> BrandColors.gold
        else -> BrandColors.navy.copy(alpha = 0.18f)
    }
    // Bottom corners squared while the dropdown is open.
    val fieldShape = if (listOpen) {
        RoundedCornerShape(topStart = corner, topEnd = corner, bottomEnd = 0.dp, bottomStart = 0.dp)
    } else {
        RoundedCornerShape(corner)
    }

    // Defined once so the capped and the uncapped wrapper render the same rows.
    val suggestionsContent: @Composable () -> Unit = {
        // Up to 8 rows: pin, name, optional subtitle and distance,
        // hairline-separated.
        suggestions.take(8).forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable {
                        // Picking drops focus and hides the keyboard.
                        focusManager.clearFocus()
                        // Focus is cleared and the keyboard hidden before onPick runs, so the
                        // caller receives the pick with the input already dismissed.
                        keyboard?.hide()
                        onPick(item)
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_pin),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = BrandColors.goldDeep,
                )
                // weight(1f) gives the text column whatever width the pin and the distance leave,
                // so a long name is held to one line instead of pushing the distance out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.primary,
                        color = BrandColors.navy,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = FontWeight.Medium,
                        ),
                        maxLines = 1,
                    )
                    // A blank secondary omits the second line entirely, and the row then relies on
                    // its 44dp minimum height.
                    if (item.secondary.isNotBlank()) {
                        Text(
                            text = item.secondary,
                            color = BrandColors.navy.copy(alpha = 0.68f),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontWeight = FontWeight.Light,
                            ),
                            maxLines = 1,
                        )
                    }
                }
                // A null or blank distance shows nothing, and any other value is displayed exactly
                // as supplied.
                item.distance?.takeIf { it.isNotBlank() }?.let { miles ->
                    Text(
                        text = miles,
                        color = BrandColors.navy.copy(alpha = 0.68f),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Light,
                        ),
                    )
                }
            }
            // A divider follows every row, including the last one, which therefore sits separated
            // from the map row or the bottom edge.
            HorizontalDivider(color = BrandColors.navy.copy(alpha = 0.08f))
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // This wrapper clips and outlines the input, the suggestions and the map row as one
        // rounded box; when active and not in error, a second 3dp translucent gold border inside
        // the same clip forms the halo.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(if (listOpen) RoundedCornerShape(corner) else fieldShape)
                .border(1.dp, borderColor, if (listOpen) RoundedCornerShape(corner) else fieldShape)
                .background(Color.White)
                .then(
                    if (active && !isError) {
                        // The halo always uses the fully rounded corner shape, matching the clip
                        // it is drawn within.
                        Modifier.border(3.dp, BrandColors.gold.copy(alpha = 0.16f), RoundedCornerShape(corner))
                    } else {
                        Modifier
                    },
                ),
        ) {
            // Tall mode adds 18dp of vertical padding on top of the 88dp minimum, while compact
            // mode has no vertical padding and centres its content within the 54dp minimum.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (tall) 88.dp else 54.dp)
                    .padding(horizontal = 14.dp, vertical = if (tall) 18.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(if (tall) 22.dp else 19.dp),
                    tint = BrandColors.goldDeep,
                )
                // Input, then (tall only) the resolved-subtitle line.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The field is controlled: it shows query and reports each edit, so typed text
                    // appears only once the caller passes the new query back.
                    BasicTextField(
                        value = query,
                        onValueChange = onQueryChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { contentDescription = fieldContentDescription },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = BrandColors.navy,
                            fontSize = if (tall) 17.sp else 16.sp,
                            fontWeight = FontWeight.Normal,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(BrandColors.gold),
                        interactionSource = interaction,
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder hides for any non-empty query, so a query of
                                // only spaces shows neither the placeholder nor, unless a place is
                                // resolved, the clear-X.
                                if (query.isEmpty()) {
                                    Text(
                                        text = resolvedPlaceholder,
                                        color = BrandColors.onCreamMuted,
                                        style = MaterialTheme.typography.bodyLarge.copy(
                                            fontWeight = FontWeight.Light,
                                            fontSize = if (tall) 17.sp else 16.sp,
                                        ),
                                    )
                                }
                                // The inner text is drawn after the placeholder in the same
                                // top-start Box, so the cursor and the typed text overlay the
                                // placeholder's position.
                                inner()
                            }
                        },
                    )
                    // Compact mode never shows the subtitle, although a resolved place still
                    // enables the clear-X there; the non-null assertion below relies on
                    // hasResolved having excluded null.
                    if (hasResolved && tall) {
                        // Resolved subtitle, at most two lines.
                        Text(
                            text = resolvedSubtitle!!,
                            color = BrandColors.navy.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Light,
                            ),
                            maxLines = 2,
                        )
                    }
                }
                // The spinner replaces the clear-X, so while loading is true this control offers
                // no way to clear.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = BrandColors.goldDeep,
                        strokeWidth = 2.dp,
                    )
                } else if (showClear) {
                    // The tap target is only the 18dp icon itself, with no extra padding around
                    // it.
                    Icon(
                        painter = painterResource(R.drawable.ic_close),
                        contentDescription = clearContentDescription,
                        modifier = Modifier
                            .size(18.dp)
                            .clickable(onClick = onClear),
                        tint = BrandColors.navy.copy(alpha = 0.35f),
                    )
                }
            }
            // This uses the same condition as listOpen, so the divider under the input appears
            // exactly when the dropdown has content.
            if (suggestions.isNotEmpty() || showMapRow) HorizontalDivider(color = BrandColors.navy.copy(alpha = 0.08f))
            // Optionally scroll-capped rows; the Unspecified default emits the
            // rows uncapped.
            if (suggestionsMaxHeight != Dp.Unspecified) {
                // Rows beyond suggestionsMaxHeight scroll within this column, and the scroll
                // position is remembered at this call site only while the capped branch stays
                // composed.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = suggestionsMaxHeight)
                        .verticalScroll(rememberScrollState()),
                ) { suggestionsContent() }
            } else {
                // Uncapped, the rows are emitted straight into the wrapper, so its height grows
                // with up to eight rows.
                suggestionsContent()
            }
            // Trailing "Set on map" dropdown row, only when a handler is wired.
            if (showMapRow) {
                // The non-null assertion on onSetOnMap relies on showMapRow having checked it, and
                // the ivory background marks this row off from the white suggestion rows.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp)
                        .background(BrandColors.ivory)
                        .clickable(onClick = onSetOnMap!!),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_map),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = BrandColors.goldDeep,
                    )
                    // The 9dp start padding sets the gap after the icon, because the row centres
                    // its children without any spacing arrangement.
                    Text(
                        text = stringResource(R.string.place_set_on_map),
                        modifier = Modifier.padding(start = 9.dp),
                        color = BrandColors.navy,
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                    )
                }
            }
        }
        // Instruction caption under the field.
        if (showCaption) {
            // The caption is placed outside the bordered Column, so it is neither clipped nor
            // outlined with the field and dropdown.
            AaFieldCaption(stringResource(R.string.place_field_caption))
        }
    }
}
