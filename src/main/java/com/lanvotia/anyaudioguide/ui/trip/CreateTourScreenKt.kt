package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.components.AppChromeSnackbarHost
import com.lanvotia.anyaudioguide.ui.components.BrandScreenLoading
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.ui.theme.BrandColors
import com.lanvotia.anyaudioguide.viewmodel.CreateTourPhase
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel
import com.lanvotia.anyaudioguide.viewmodel.TourSetupMode
import com.google.android.gms.maps.model.LatLng
import java.io.File

// Body of the create-tour screen: the interview or review panel for the current phase,
// a loading overlay in place-editor mode until the entry editor opens, and the snackbar
// host, laid out in a box that fills the screen.
@Composable
internal fun CreateTourScreenContent(
    viewModel: CreateTourViewModel,
    context: Context,
    guideSoundModeDelegate: State<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    photoChooserLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    onReportMessage: (String) -> Unit,
    onTourDeleted: (() -> Unit)?,
    onTourCreated: (Long) -> Unit,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    placeEditorOnly: Boolean,
    initialEditPlaceId: Long,
    initialEditPlaceType: String?,
    initialEditPlaceName: String?,
    snackbarHostState: SnackbarHostState,
    phaseDelegate: State<CreateTourPhase>,
    interviewStateDelegate: State<InterviewPipelineState>,
    interviewMessagesDelegate: State<List<ChatMessageItem>>,
    pendingInterviewAudioTurnIdsDelegate: State<Set<Long>>,
    recordingProgressDelegate: State<RecordingProgress>,
    isOnlineDelegate: State<Boolean>,
    handsFreeEnabledDelegate: State<Boolean>,
    queueStateDelegate: State<InterviewQueueState>,
    textInputDelegate: State<String>,
    canLoadOlderInterviewMessagesDelegate: State<Boolean>,
    canSeeMessageDebugInfoDelegate: State<Boolean>,
    pendingInterviewImagePathDelegate: State<String?>,
    playbackSpeedDelegate: State<Float>,
    guideStyleDelegate: State<GuideStylePrefs>,
    placePhotoBearerDelegate: MutableState<String>,
    handsFreeSilenceMsDelegate: State<Long>,
    pendingHandsFreeEnableDelegate: MutableState<Boolean>,
    pendingRecordStartDelegate: MutableState<Boolean>,
    captureOutputFileDelegate: MutableState<File?>,
    fullScreenImagePathDelegate: MutableState<String?>,
    reviewDraftDelegate: State<TourDraft?>,
    modeDelegate: State<TourSetupMode>,
    planBusyDelegate: State<Boolean>,
    tripPhotosDelegate: State<List<String>>,
    reviewValidationDelegate: State<TourValidationResult?>,
    validationFocusNonceDelegate: State<Int>,
    reviewDirtyDelegate: State<Boolean>,
    pendingConversationStartDelegate: MutableState<Boolean>,
    entryEditorOpenDelegate: MutableState<Boolean>,
    padding: PaddingValues
) {
    // Children share one full-screen box, and their zIndex values set the stacking: phase panel at
    // the bottom, loading overlay next, snackbar host on top.
    Box(Modifier.fillMaxSize()) {
        when (phaseDelegate.value) {
            // Each callback is remembered with the values it captures as keys, so its identity
            // holds across recompositions and changes only when a key changes.
            // handsFreeSilentSeconds uses integer division, so 2500 ms becomes 2 and anything
            // under 1000 ms becomes 0.
            CreateTourPhase.Interview ->
                InterviewPhasePanel(
                    interviewState = interviewStateDelegate.value,
                    messages = interviewMessagesDelegate.value,
                    pendingInterviewAudioTurnIds = pendingInterviewAudioTurnIdsDelegate.value,
                    recordingProgress = recordingProgressDelegate.value,
                    isOnline = isOnlineDelegate.value,
                    handsFreeEnabled = handsFreeEnabledDelegate.value,
                    queueState = queueStateDelegate.value,
                    textInput = textInputDelegate.value,
                    onSendText = remember(viewModel) { bindSendText(viewModel) },
                    onSendAudio = remember(viewModel) {
                        { first, second, third -> sendInterviewAudio(viewModel, first, second, third) }
                    },
                    onRetry = remember(viewModel) { bindRetry(viewModel) },
                    onRequestPermissions = remember(
                        viewModel,
                        context,
                        guideSoundModeDelegate,
                        permissionLauncher,
                        requiredPermissions
                    ) {
                        // The remember keys leave out pendingHandsFreeEnableDelegate. The callback
                        // is given the state holder rather than its value, so it reads and writes
                        // the current value when it runs. guideSoundModeDelegate is passed the
                        // same way.
                        bindRequestPermissions(
                            viewModel,
                            context,
                            permissionLauncher,
                            requiredPermissions,
                            guideSoundModeDelegate,
                            pendingHandsFreeEnableDelegate
                        )
                    },
                    onStartRecordingWithPermission = remember(
                        viewModel,
                        permissionLauncher,
                        requiredPermissions
                    ) {
                        // pendingRecordStartDelegate is passed as a holder, so the callback can
                        // set the flag after asking for permissions without being rebuilt.
                        bindStartRecordingWithPermission(
                            viewModel,
                            permissionLauncher,
                            requiredPermissions,
                            pendingRecordStartDelegate
                        )
                    },
                    onCancel = remember(viewModel) { bindCancel(viewModel) },
                    onToggleHandsFree = remember(viewModel) { bindToggleHandsFree(viewModel) },
                    onRecordStart = remember(viewModel) { bindRecordStart(viewModel) },
                    onRecordStop = remember(viewModel) { bindRecordStop(viewModel) },
                    onLoadOlder = remember(viewModel) { bindLoadOlder(viewModel) },
                    canLoadOlder = canLoadOlderInterviewMessagesDelegate.value,
                    canSeeMessageDebugInfo = canSeeMessageDebugInfoDelegate.value,
                    pendingInterviewImagePath = pendingInterviewImagePathDelegate.value,
                    onCaptureImage = remember(viewModel, context, photoChooserLauncher) {
                        // captureOutputFileDelegate is passed as a holder so the chooser callback
                        // can store the output file it sets up.
                        bindLaunchPhotoChooser(
                            viewModel,
                            context,
                            photoChooserLauncher,
                            captureOutputFileDelegate
                        )
                    },
                    onShowDebugInfo = remember(viewModel) { bindShowDebugInfo(viewModel) },
                    onDismissImage = remember(viewModel) { bindDismissImage(viewModel) },
                    onPickImage = remember(viewModel) { bindPickImage(viewModel) },
                    onClearQueue = remember(viewModel) { bindClearQueue(viewModel) },
                    onSkipTurn = remember(viewModel) { bindSkipTurn(viewModel) },
                    onReplayTurn = remember(viewModel) { bindReplayTurn(viewModel) },
                    onDeleteTurn = remember(viewModel) { bindDeleteTurn(viewModel) },
                    playbackSpeed = playbackSpeedDelegate.value,
                    onChangeSpeed = remember(viewModel) { bindChangeSpeed(viewModel) },
                    guideStylePrefs = guideStyleDelegate.value,
                    onSetGuideStyle = remember(viewModel) { bindSetStyle(viewModel) },
                    onViewImage = remember { { imagePath -> showInterviewImage(fullScreenImagePathDelegate, imagePath) } },
                    onReportMessage = onReportMessage,
                    placePhotoApiRoot = viewModel.placePhotoApiRoot(),
                    placePhotoBearerToken = placePhotoBearerDelegate.value,
                    handsFreeSilentSeconds = (
                        handsFreeSilenceMsDelegate.value / 1000
                        ).toInt(),
                    modifier = Modifier.padding(padding)
                )
            // isEditMode and the save and delete actions all depend on modeDelegate, which is read
            // again on every recomposition. onCreateTour is keyed on onTourCreated as well as the
            // view model.
            CreateTourPhase.Review ->
                TourReviewPanel(
                    draft = reviewDraftDelegate.value,
                    isEditMode = modeDelegate.value == TourSetupMode.Edit,
                    onDraftEdit = remember(viewModel) { bindReviewDraftEdit(viewModel) },
                    onUseCurrentLocation = remember(
                        viewModel,
                        permissionLauncher,
                        requiredPermissions
                    ) {
                        // A location request records a pending conversation start in
                        // pendingConversationStartDelegate, which is passed as a holder so the
                        // permission result can be matched to it later.
                        bindRequestLocation(
                            viewModel,
                            permissionLauncher,
                            requiredPermissions,
                            pendingConversationStartDelegate
                        )
                    },
                    onNext = remember(viewModel) { bindReviewNext(viewModel) },
                    onCreateTour = remember(viewModel, onTourCreated) { { createTourAndClose(viewModel, onTourCreated) } },
                    onSaveEdit = if (modeDelegate.value == TourSetupMode.Edit && reviewDirtyDelegate.value) {
                        // This remember runs only while editing a tour with unsaved changes. When
                        // that stops being true, the remembered callback is dropped and a new one
                        // is made the next time it applies. Outside that case onSaveEdit is null.
                        remember(viewModel) { bindSaveEdit(viewModel) }
                    } else null,
                    onDeleteTour = if (modeDelegate.value == TourSetupMode.Edit && onTourDeleted != null) {
                        // This is null unless in edit mode and the caller supplied onTourDeleted.
                        // It is keyed on that callback, so a new one from the caller gets bound
                        // here.
                        remember(viewModel, onTourDeleted) { {
                            deleteTourAndClose(viewModel, onTourDeleted) } }
                    } else null,
                    planBusy = planBusyDelegate.value,
                    tripPhotos = tripPhotosDelegate.value,
                    onViewImage = remember { { imagePath -> showReviewImage(fullScreenImagePathDelegate, imagePath) } },
                    onSubmit = remember(viewModel) { bindReviewSubmit(viewModel) },
                    onPlacePick = remember(viewModel) { bindReviewPlacePick(viewModel) },
                    deviceCoords = viewModel.currentDeviceLocation()?.let {
                        // This is read from the view model on each recomposition and is null when
                        // it has no device location. Otherwise it is converted into a maps LatLng.
                        LatLng(
                            it.latitude,
                            it.longitude
                        )
                    },
                    onBack = onBack,
                    onOpenProfile = onOpenProfile,
                    onEntryEditorOpenChange = remember { { open -> setEntryEditorOpen(entryEditorOpenDelegate, open) } },
                    validationResult = reviewValidationDelegate.value,
                    validationFocusNonce = validationFocusNonceDelegate.value,
                    placeEditorOnly = placeEditorOnly,
                    initialEditPlaceId = initialEditPlaceId,
                    initialEditPlaceType = initialEditPlaceType,
                    initialEditPlaceName = initialEditPlaceName,
                    onExitPlaceEditorMode = onBack,
                    onAutoStartReviewAction = remember(viewModel) { { action -> runReviewAction(viewModel, action) } },
                    modifier = Modifier.padding(padding)
                )
        }
        // In place-editor mode the panel is covered until the review panel reports through
        // onEntryEditorOpenChange that its entry editor is open. After that, the flag keeps the
        // overlay hidden.
        if (placeEditorOnly && !entryEditorOpenDelegate.value) {
            // The overlay fills the box with the cream brand background at zIndex 8, which places
            // it over the phase panel.
            BrandScreenLoading(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BrandColors.cream)
                    .zIndex(8f)
            )
        }
        // zIndex 10 keeps the snackbar above the place-editor loading overlay (zIndex 8), so
        // messages stay visible while that overlay covers the panel.
        AppChromeSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(padding)
                .zIndex(10f)
        )
    }
}
