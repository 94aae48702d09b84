package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.hilt.navigation.compose.hiltViewModel
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.ui.components.SectionTipsSheet
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.seenKey
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel
import kotlinx.coroutines.launch

/**
 * Full-screen tour editor: forwards the scaffold's events to the view model and keeps the
 * screen-local state (full-screen image, place entry editor, section tips).
 */
@Composable
fun CreateTourScreen(
    onBack: () -> Unit,
    onTourCreated: (Long) -> Unit,
    tourId: Long? = null,
    reviewLocalTourId: Long? = null,
    onTourDeleted: () -> Unit = {},
    onAdd: () -> Unit = {},
    onEdit: () -> Unit = {},
    onPick: (Long) -> Unit = {},
    title: String = "",
    isEditing: Boolean = false,
    isReadOnly: Boolean = false,
    mediaId: Long = 0L,
    subtitle: String = "",
    description: String = "",
    viewModel: CreateTourViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // Built from applicationContext so the repository never holds the Activity, and rebuilt only
    // when the composition's context changes.
    val coach = remember(context) { AppSettingsRepository(context.applicationContext) }
    // Tied to this composition, so a pending markSeen write is cancelled if the screen leaves
    // composition first.
    val coachScope = rememberCoroutineScope()
    // Null means no image is open; tour images and place images share this one slot, so opening
    // either replaces the other.
    var fullScreenImagePath by remember { mutableStateOf<String?>(null) }
    var entryEditorOpen by remember { mutableStateOf(false) }
    var showTips by remember { mutableStateOf(false) }
    val tipsPlace by remember { mutableStateOf(TipsPlace.CREATE_TOUR) }

    CreateTourImeSafeInsets {
        CreateTourScaffold(
            tourId = tourId,
            onBack = onBack,
            viewModel = viewModel,
            onPick = onPick,
            onAdd = onAdd,
            onEdit = onEdit,
            title = title,
            isEditing = isEditing,
            isReadOnly = isReadOnly,
            mediaId = mediaId,
            subtitle = subtitle,
            description = description,
            reviewLocalTourId = reviewLocalTourId,
            fullScreenImagePath = fullScreenImagePath,
            entryEditorOpen = entryEditorOpen,
            onSendTextAnswer = { body, quotedImagePath, quotedServerMediaId ->
                viewModel.sendTextAnswer(body, quotedImagePath, quotedServerMediaId)
            },
            onOpenImage = { fullScreenImagePath = it },
            onDeleteTour = { viewModel.deleteTour(onTourDeleted) },
            onSaveTour = { viewModel.saveTour(onTourCreated) },
            onOpenPlaceImage = { fullScreenImagePath = it },
            onEntryEditorOpenChange = { open -> entryEditorOpen = open },
            onPersistPlaceEditor = { onDone -> viewModel.persistPlaceEditor(onDone) },
        )
    }

    // The sheet is composed only while showTips is true, and dismissing clears it before the
    // seen-flag is written, so the sheet closes without waiting on storage.
    if (showTips) {
        SectionTipsSheet(
            place = tipsPlace,
            onDismiss = {
                // Closing the sheet remembers that this section's tips were seen.
                val key = seenKey(tipsPlace)
                showTips = false
                coachScope.launch { coach.markSeen(key) }
            },
        )
    }
}

/**
 * A new state is created whenever current changes, so writes made to the returned state are
 * dropped on the next different size.
 */
@Composable
fun sizeState(current: IntSize): State<IntSize> {
    val state = remember(current) { mutableStateOf(current) }
    return state
}

/**
 * Same shape as Material3's expanded bottom sheet.
 */
internal val TourSheetShape = BottomSheetDefaults.ExpandedShape
