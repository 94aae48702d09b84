/*
 * Compose screen for reviewing and editing a tour draft before it is created or saved.
 * TourReviewPanel keeps no copy of the draft: every field edit builds a new TourDraft with copy
 * and hands it to onDraftEdit, so typing only sticks if the caller passes the updated draft back
 * in. Stop edits all go through editStops, which keeps stops and stopNames in step. Each StopRow
 * holds its own search text and suggestion list, fetches suggestions through onSearchPlaces after
 * a pause, and fills in missing coordinates through onResolvePlace before it reports the pinned
 * stop. The delete confirmation dialog is composed outside the scrolling column and is driven by
 * confirmDelete.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.remote.TourMapApi
import com.lanvotia.anyaudioguide.domain.model.DraftStop
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.ui.components.BrandPrimaryButton
import com.lanvotia.anyaudioguide.ui.components.BrandSecondaryButton
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Review of the draft plan: title, dates, interests, notes and stops, each edit handed to
 * [onDraftEdit]; then create the tour (in edit mode: save and apply the plan), save or discard
 * pending edits, talk to the guide again, or delete the tour. In place-editor mode only the named place is shown, with its own save.
 */
@Composable
fun TourReviewPanel(
    draft: TourDraft,
    isEditMode: Boolean,
    onDraftEdit: (TourDraft) -> Unit,
    /** Goes back to the conversation with the guide (asks for the mic first). */
    onStartConversation: () -> Unit,
    onCreateTour: () -> Unit,
    /** Null while there is nothing to save. */
    onSaveEdit: (() -> Unit)?,
    onDiscardEdits: () -> Unit,
    /** Null when the tour can't be deleted here. */
    onDeleteTour: (() -> Unit)?,
    planBusy: Boolean,
    tripPhotos: List<String>,
    onViewImage: (String) -> Unit,
    onEntryEditorOpenChange: (Boolean) -> Unit,
    validationResult: TourValidationResult?,
    placeEditorOnly: Boolean,
    initialEditPlaceName: String?,
    onSavePlace: () -> Unit,
    /** Place suggestions for a typed stop name. */
    onSearchPlaces: suspend (String) -> List<TourMapApi.PlaceHit>,
    /** Details (coordinates) of a picked suggestion that came without them. */
    onResolvePlace: suspend (String) -> TourMapApi.PlaceHit?,
    modifier: Modifier = Modifier,
) {
    // Set only by the delete button and cleared by either dialog button or by dismissing the
    // dialog; remember keeps it across recompositions.
    var confirmDelete by remember { mutableStateOf(false) }
    // Every index captured by the row lambdas below refers to this list as it was at this
    // composition.
    val stops = draft.effectiveStops
    // Stops and stop names are written together, so removing every stop leaves no stale names.
    fun editStops(list: List<DraftStop>) = onDraftEdit(draft.copy(stops = list, stopNames = list.map { it.name }))
    // The single-place editor is the entry editor: report it open so the screen drops its cover.
    LaunchedEffect(placeEditorOnly) {
        // This panel only ever reports true; the effect reruns only when placeEditorOnly changes,
        // so it fires once each time the panel switches into place-editor mode.
        if (placeEditorOnly) onEntryEditorOpenChange(true)
    }
    // imePadding keeps focused fields above the keyboard, and the padding comes after
    // verticalScroll, so it scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("tour_review_panel"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Composed before the place-editor branch, so the validation summary shows in both modes;
        // a null result shows nothing.
        validationResult?.localizedSummary()?.let {
            Text(it, color = BrandColors.errorInk, style = MaterialTheme.typography.bodyMedium)
        }
        if (placeEditorOnly) {
            // The place the editor was opened for; all stops when the name matches none.
            val target = initialEditPlaceName?.trim().orEmpty()
            // Keyed on the name and on the stop count, not on the names themselves, so renaming
            // the matched stop in the editor keeps it on screen. For example, opened for " louvre
            // ", a stop "Louvre" matches after trim and ignoreCase; editing it to "Louvre Museum"
            // leaves the shown indices unchanged until a stop is added or removed.
            val shown = remember(initialEditPlaceName, stops.size) {
                stops.indices.filter { stops[it].name.trim().equals(target, ignoreCase = true) }
                    .ifEmpty { stops.indices.toList() }
            }
            // onRemove is null, so stops can be changed here but not removed; onChange replaces
            // the stop at its index in the full list.
            shown.forEach { index ->
                StopRow(
                    stop = stops[index],
                    onChange = { editStops(stops.toMutableList().also { l -> l[index] = it }) },
                    onRemove = null,
                    onSearchPlaces = onSearchPlaces,
                    onResolvePlace = onResolvePlace,
                )
            }
            // Disabled while a plan operation is running, like every action button in this panel.
            BrandPrimaryButton(onClick = onSavePlace, enabled = !planBusy) {
                Text(stringResource(R.string.review_action_save))
            }
            // Returns only from the Column content, so the full form is skipped but the code after
            // the Column, including the delete dialog, is still composed.
            return@Column
        }
        SectionTitle(stringResource(R.string.review_section_trip))
        // The field shows draft.title, so each keystroke appears only after the caller passes back
        // the copy sent through onDraftEdit.
        OutlinedTextField(
            value = draft.title,
            onValueChange = { onDraftEdit(draft.copy(title = it)) },
            label = { Text(stringResource(R.string.review_field_title)) },
            placeholder = { Text(stringResource(R.string.review_title_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("review_title"),
        )
        // Dates are plain text here; nothing in this panel parses or checks them.
        SectionTitle(stringResource(R.string.review_section_dates))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = draft.startDate,
                onValueChange = { onDraftEdit(draft.copy(startDate = it)) },
                label = { Text(stringResource(R.string.review_start_date)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = draft.endDate,
                onValueChange = { onDraftEdit(draft.copy(endDate = it)) },
                label = { Text(stringResource(R.string.review_end_date)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
        }
        SectionTitle(stringResource(R.string.review_section_interests))
        // Not singleLine, so interests can span several lines.
        OutlinedTextField(
            value = draft.interests,
            onValueChange = { onDraftEdit(draft.copy(interests = it)) },
            placeholder = { Text(stringResource(R.string.review_interests_placeholder)) },
            modifier = Modifier.fillMaxWidth(),
        )
        SectionTitle(stringResource(R.string.review_itinerary_stops))
        // Removing filters the list by index. For example, [A, B, C] with index 1 removed becomes
        // [A, C], and editStops sets stopNames to [A, C] as well.
        stops.forEachIndexed { index, stop ->
            StopRow(
                stop = stop,
                onChange = { editStops(stops.toMutableList().also { l -> l[index] = it }) },
                onRemove = { editStops(stops.filterIndexed { i, _ -> i != index }) },
                onSearchPlaces = onSearchPlaces,
                onResolvePlace = onResolvePlace,
            )
        }
        // Appends a stop with an empty name, which shows the placeholder until the user types.
        TextButton(onClick = { editStops(stops + DraftStop(name = "")) }) {
            Text(stringResource(R.string.review_add_stop))
        }
        SectionTitle(stringResource(R.string.review_field_notes))
        OutlinedTextField(
            value = draft.notes,
            onValueChange = { onDraftEdit(draft.copy(notes = it)) },
            placeholder = { Text(stringResource(R.string.review_notes_placeholder)) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The photo section, heading included, is left out entirely when there are no photos.
        if (tripPhotos.isNotEmpty()) {
            SectionTitle(stringResource(R.string.review_tour_photos))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each path goes to Coil as the image model as it is; tapping a 72 dp rounded
                // thumbnail passes the same path to onViewImage.
                tripPhotos.forEach { path ->
                    AsyncImage(
                        model = path,
                        contentDescription = stringResource(R.string.review_tour_photo_cd),
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onViewImage(path) },
                    )
                }
            }
        }
        // Create mode starts the tour; edit mode saves the plan and applies it to the tour.
        BrandPrimaryButton(
            onClick = onCreateTour,
            enabled = !planBusy,
            modifier = Modifier.testTag("review_create_tour"),
        ) {
            // One callback serves both modes; only the label changes with isEditMode.
            Text(stringResource(if (isEditMode) R.string.review_save_plan else R.string.review_start_audio_guide))
        }
        // Unsaved edits of a tour can be saved in place or discarded.
        if (onSaveEdit != null) {
            // Discard is offered only alongside save, so it also needs onSaveEdit to be non-null.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BrandSecondaryButton(
                    onClick = onSaveEdit,
                    enabled = !planBusy,
                    modifier = Modifier.weight(1f).testTag("review_save_changes"),
                ) { Text(stringResource(R.string.review_save_changes)) }
                BrandSecondaryButton(onClick = onDiscardEdits, enabled = !planBusy, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.review_discard))
                }
            }
        }
        Text(
            stringResource(R.string.review_conversation_caption),
            color = BrandColors.onCreamMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Stays available in both create and edit mode, but is disabled while planBusy.
        BrandSecondaryButton(onClick = onStartConversation, enabled = !planBusy) {
            Text(stringResource(R.string.review_conversation_button))
        }
        if (onDeleteTour != null) {
            // The tap only opens the confirmation dialog; onDeleteTour runs after the user
            // confirms.
            TextButton(onClick = { confirmDelete = true }, enabled = !planBusy) {
                Text(stringResource(R.string.review_delete_tour), color = BrandColors.errorInk)
            }
        }
    }
    // onDeleteTour is checked again here so the dialog hides if the callback becomes null while it
    // is open; as a parameter it is smart-cast, so it can be called directly in the confirm
    // button.
    if (confirmDelete && onDeleteTour != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.review_delete_tour_title)) },
            text = { Text(stringResource(R.string.review_delete_tour_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDeleteTour()
                }) { Text(stringResource(R.string.review_action_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(stringResource(R.string.review_action_cancel))
                }
            },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = BrandColors.navy, style = MaterialTheme.typography.titleSmall)
}

/**
 * One stop's name field with up to five place suggestions beneath it. onRemove is null when the
 * row must not offer removal.
 */
@Composable
private fun StopRow(
    stop: DraftStop,
    onChange: (DraftStop) -> Unit,
    onRemove: (() -> Unit)?,
    onSearchPlaces: suspend (String) -> List<TourMapApi.PlaceHit>,
    onResolvePlace: suspend (String) -> TourMapApi.PlaceHit?,
) {
    // The name typed last; suggestions are looked up for it after a short pause.
    var query by remember { mutableStateOf<String?>(null) }
    // Holds the full search result; only the first five are shown below.
    var hits by remember { mutableStateOf<List<TourMapApi.PlaceHit>>(emptyList()) }
    // Picking a suggestion resolves the place in this scope, which is cancelled if the row leaves
    // composition.
    val scope = rememberCoroutineScope()
    // A change of query cancels the run in progress, including one waiting in delay, and this
    // cancellation is the debounce. Typing "Pa", "Par", "Pari" quickly searches only for "Pari".
    LaunchedEffect(query) {
        val q = query?.trim().orEmpty()
        // Cleared first, so old suggestions disappear as soon as the text changes or query is set
        // to null.
        hits = emptyList()
        // Counts characters after trimming, so "  Ro " (two characters) triggers no search.
        if (q.length < 3) return@LaunchedEffect
        delay(350)
        hits = onSearchPlaces(q)
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field shows stop.name from the caller, while query drives the search
            // independently.
            OutlinedTextField(
                value = stop.name,
                onValueChange = {
                    onChange(stop.copy(name = it))
                    query = it
                },
                placeholder = { Text(stringResource(R.string.review_place_name_placeholder)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            if (onRemove != null) {
                TextButton(onClick = onRemove) { Text(stringResource(R.string.review_remove)) }
            }
        }
        // Picking a suggestion names the stop after it and pins it to the place.
        hits.take(5).forEach { hit ->
            Text(
                text = listOfNotNull(hit.displayName, hit.formattedAddress?.takeIf { it.isNotBlank() }).joinToString(", "),
                style = MaterialTheme.typography.bodySmall,
                color = BrandColors.navy,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Setting query to null reruns the effect, which clears hits and stops at
                        // the length check, so the list closes.
                        query = null
                        scope.launch {
                            // Only a missing latitude triggers resolving. If the hit has no
                            // placeId, or onResolvePlace returns null, the hit itself is used and
                            // the stop gets its null coordinates.
                            val place = if (hit.latitude == null) hit.placeId?.let { onResolvePlace(it) } ?: hit else hit
                            // The name and mapsPlaceId always come from the tapped hit; only
                            // latitude and longitude come from the resolved place.
                            onChange(
                                stop.copy(
                                    name = hit.displayName,
                                    latitude = place.latitude,
                                    longitude = place.longitude,
                                    mapsPlaceId = hit.placeId,
                                ),
                            )
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}
