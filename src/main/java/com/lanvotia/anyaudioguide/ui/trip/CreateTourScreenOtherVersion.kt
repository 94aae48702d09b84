/*
 * Hosts the tour editor: the route's parameters and callbacks go down to CreateTourScaffold,
 * wrapped in CreateTourImeSafeInsets, and the scaffold's events come back as lambdas. Each lambda
 * either updates state held here or calls CreateTourViewModel, which also receives the navigation
 * callbacks to run when it finishes. Three values live only in this composable: the path shown in
 * the full-screen image viewer, whether the place entry editor is open, and whether the section
 * tips sheet is shown. Dismissing the tips sheet records its seen key in AppSettingsRepository on
 * a coroutine scope tied to this screen.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.compose.runtime.rememberUpdatedState
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.ui.components.CoachEntryPoint
import com.lanvotia.anyaudioguide.ui.components.SectionTipsSheet
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.screenIsInteractive
import com.lanvotia.anyaudioguide.ui.components.seenKey
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.guide.FullScreenImageViewer
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.CreateTourPhase
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel
import com.lanvotia.anyaudioguide.viewmodel.TourSetupMode
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import java.io.File
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.lanvotia.anyaudioguide.ui.components.AppChromeSubTop
import com.lanvotia.anyaudioguide.ui.components.AppChromeTopBar
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.ui.unit.IntSize
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository

// Another version of the create-tour screen, out of the build (build/kept-out.txt): this
// CreateTourScreen(onBack, onTourCreated, tourId, reviewLocalTourId, …) overload is built on composables
// and a tips place that exist nowhere (CreateTourImeSafeInsets, CreateTourScaffold, TipsPlace.CREATE_TOUR,
// AppSettingsRepository.markSeen). The navigation graph shows CreateTourScreen(onBack, onTourCreated,
// editingTripId, …) from CreateTourScreen.kt.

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
    // Read once per composition; the repository below is keyed on it.
    val context = LocalContext.current
    // remember(context) keeps one repository until the context changes. It is given the
    // application context, so the remembered object does not hold a reference to the activity.
    val coach = remember(context) { AppSettingsRepository(context.applicationContext) }
    // This scope is cancelled only when CreateTourScreen itself leaves composition. A markSeen
    // launched here therefore keeps running after the tips sheet is removed.
    val coachScope = rememberCoroutineScope()
    // Null means no image is open. onOpenImage (chat images) and onOpenPlaceImage (place images)
    // both set it, so the two kinds of image share this one viewer state.
    var fullScreenImagePath by remember { mutableStateOf<String?>(null) }
    // The scaffold reports changes through onEntryEditorOpenChange and gets the value back as
    // entryEditorOpen. Because the flag is held here, it survives the scaffold's recompositions.
    var entryEditorOpen by remember { mutableStateOf(false) }
    // The tips sheet is composed only while this is true, and its onDismiss sets it back to false.
    var showTips by remember { mutableStateOf(false) }
    // The section whose tips the sheet shows. Its seenKey() is the key stored on dismiss, so the
    // sheet and the stored flag always refer to the same section.
    val tipsPlace by remember { mutableStateOf(TipsPlace.CREATE_TOUR) }

    // Every part of the editor UI is composed inside this wrapper, and the tips sheet is composed
    // after it.
    CreateTourImeSafeInsets {
        // saveTour and deleteTour receive onTourCreated and onTourDeleted rather than calling them
        // here. Navigation therefore happens only when the view model invokes them; for
        // onTourCreated that call carries the saved tour's Long id. persistPlaceEditor works the
        // same way with the scaffold's onDone.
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

    // When this turns false the sheet leaves composition entirely rather than being hidden.
    if (showTips) {
        // On dismiss, the key is read first, then showTips is cleared, then markSeen is launched.
        // The write is asynchronous, so the sheet closes at once without waiting for the stored
        // flag.
        SectionTipsSheet(
            place = tipsPlace,
            onDismiss = {
                // Closing the sheet remembers that this section's tips were seen.
                val key = tipsPlace.seenKey()
                showTips = false
                coachScope.launch { coach.markSeen(key) }
            },
        )
    }
}
