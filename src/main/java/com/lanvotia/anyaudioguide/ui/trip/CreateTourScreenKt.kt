/*
 * Renders the create-tour screen body by reading each passed State once per recomposition and
 * giving plain values and callbacks to the interview panel or the review panel, depending on the
 * current phase. Most callbacks are built inside remember, keyed on the view model and, where
 * used, the context, launchers and permission list. This keeps the lambdas stable across
 * recompositions until one of those keys changes. MutableState holders from the caller are passed
 * to action objects or written by small lambdas, so the values set through them live in the
 * caller's state rather than here. Layering is made explicit with zIndex: the panel sits at the
 * default level, the place-editor loading overlay at 8 and the snackbar host at 10.
 */
package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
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
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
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
import java.io.File

// Body of the create-tour screen: the interview or review panel for the current phase,
// a loading overlay in place-editor mode until the entry editor opens, and the snackbar
// host, laid out in a box that fills the screen.
@Composable
internal fun CreateTourScreenContent(
    viewModel: CreateTourViewModel,
    context: Context,
    guideSoundModeDelegate: State<GuideSoundMode>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onReportMessage: (ChatMessageItem) -> Unit,
    onTourDeleted: (() -> Unit)?,
    onTourCreated: (Long) -> Unit,
    onBack: () -> Unit,
    placeEditorOnly: Boolean,
    initialEditPlaceName: String?,
    snackbarHostState: SnackbarHostState,
    phaseDelegate: State<CreateTourPhase>,
    interviewStateDelegate: State<InterviewPipelineState>,
    interviewMessagesDelegate: State<List<ChatMessageItem>>,
    pendingInterviewAudioTurnIdsDelegate: State<Set<Long>>,
    recordingProgressDelegate: State<RecordingProgress?>,
    isOnlineDelegate: State<Boolean>,
    handsFreeEnabledDelegate: State<Boolean>,
    queueStateDelegate: State<InterviewQueueState>,
    textInputDelegate: State<String>,
    canLoadOlderInterviewMessagesDelegate: State<Boolean>,
    canSeeMessageDebugInfoDelegate: State<Boolean>,
    pendingInterviewImagePathDelegate: State<String?>,
    playbackSpeedDelegate: State<Float>,
    guideStyleDelegate: State<GuideStylePrefs>,
    placePhotoBearerDelegate: MutableState<String?>,
    handsFreeSilenceMsDelegate: State<Long>,
    pendingHandsFreeEnableDelegate: MutableState<Boolean>,
    pendingRecordStartDelegate: MutableState<Boolean>,
    captureOutputFileDelegate: MutableState<File?>,
    fullScreenImagePathDelegate: MutableState<String?>,
    reviewDraftDelegate: State<TourDraft>,
    modeDelegate: State<TourSetupMode>,
    planBusyDelegate: State<Boolean>,
    tripPhotosDelegate: State<List<String>>,
    reviewValidationDelegate: State<TourValidationResult>,
    reviewDirtyDelegate: State<Boolean>,
    pendingConversationStartDelegate: MutableState<Boolean>,
    entryEditorOpenDelegate: MutableState<Boolean>,
    padding: PaddingValues
) {
    // A Box stacks its children, so the overlay and snackbar below are drawn over the phase panel,
    // and their zIndex values fix that order.
    Box(Modifier.fillMaxSize()) {
        // Reading phaseDelegate.value here subscribes this composable to phase changes, so
        // swapping the phase swaps the whole panel. The when is used as a statement, so it needs
        // no else branch.
        when (phaseDelegate.value) {
            // The silence timeout is converted with Long division before toInt, so it truncates:
            // 2500 ms becomes 2 seconds, and anything under 1000 ms becomes 0. onImageClick is
            // remembered without keys, so it keeps writing to the fullScreenImagePathDelegate
            // captured on the first composition.
            CreateTourPhase.Interview ->
                InterviewPhasePanel(
                    interviewState = interviewStateDelegate.value,
                    interviewMessages = interviewMessagesDelegate.value,
                    pendingAudioTurnIds = pendingInterviewAudioTurnIdsDelegate.value,
                    recordingProgress = recordingProgressDelegate.value,
                    isOnline = isOnlineDelegate.value,
                    handsFreeEnabled = handsFreeEnabledDelegate.value,
                    queueState = queueStateDelegate.value,
                    textInput = textInputDelegate.value,
                    onTextInputChange = remember(viewModel) { SetComposerDraftAction(viewModel) },
                    onSendText = remember(viewModel) {
                        { first, second, third -> viewModel.sendTextAnswer(first, second, third) }
                    },
                    onDisableHandsFree = remember(viewModel) { DisableHandsFreeAction(viewModel) },
                    onEnableHandsFree = remember(
                        viewModel,
                        context,
                        guideSoundModeDelegate,
                        permissionLauncher,
                        requiredPermissions
                    ) {
                        // The action is given guideSoundModeDelegate itself rather than its value.
                        // It can therefore read the sound mode at press time, while the stable
                        // State object used as a key avoids rebuilding the action each time the
                        // mode changes. pendingHandsFreeEnableDelegate is not a key, so the holder
                        // captured at creation is the one written.
                        HandsFreePressAction(
                            viewModel,
                            context,
                            permissionLauncher,
                            requiredPermissions,
                            guideSoundModeDelegate,
                            pendingHandsFreeEnableDelegate
                        )
                    },
                    onRecordStart = remember(
                        viewModel,
                        permissionLauncher,
                        requiredPermissions
                    ) {
                        // pendingRecordStartDelegate is passed as a holder but is not a remember
                        // key, so the instance built first keeps using that same holder until the
                        // view model, launcher or permission list changes.
                        RecordPressStartAction(
                            viewModel,
                            permissionLauncher,
                            requiredPermissions,
                            pendingRecordStartDelegate
                        )
                    },
                    onRecordStop = remember(viewModel) { InterviewRecordStopAction(viewModel) },
                    onConfirmTour = remember(viewModel) { confirmTourFromInterviewAction(viewModel) },
                    onResend = remember(viewModel) { resendInterviewAfterServiceErrorAction(viewModel) },
                    onCancelQueued = remember(viewModel) { cancelQueuedInterviewMessageAction(viewModel) },
                    onLoadOlder = remember(viewModel) { loadOlderInterviewMessagesAction(viewModel) },
                    canLoadOlderChat = canLoadOlderInterviewMessagesDelegate.value,
                    canSeeMessageDebugInfo = canSeeMessageDebugInfoDelegate.value,
                    pendingImagePath = pendingInterviewImagePathDelegate.value,
                    onPhoto = remember(viewModel, context, photoChooserLauncher) {
                        // The capture file holder is handed to the action so it can store the
                        // output File there. It is not a remember key, so a different holder
                        // passed later reaches the action only once one of the listed keys
                        // changes.
                        LaunchPhotoChooserAction(
                            viewModel,
                            context,
                            photoChooserLauncher,
                            captureOutputFileDelegate
                        )
                    },
                    onDiscardPhoto = remember(viewModel) { discardPendingInterviewImageAction(viewModel) },
                    onToggleAudio = remember(viewModel) { toggleInterviewAudioAction(viewModel) },
                    onSeekAudio = remember(viewModel) { SeekInterviewAudioAction(viewModel) },
                    onStopAudio = remember(viewModel) { StopInterviewAudioAction(viewModel) },
                    onRefreshPlaybackPosition = remember(viewModel) { RefreshInterviewAudioPositionAction(viewModel) },
                    onGenerateAudio = remember(viewModel) { RegenerateInterviewMessageAudioAction(viewModel) },
                    onDeleteAudio = remember(viewModel) { DeleteInterviewMessageAudioAction(viewModel) },
                    playbackSpeed = playbackSpeedDelegate.value,
                    onPlaybackSpeedChange = remember(viewModel) { SetInterviewPlaybackSpeedAction(viewModel) },
                    guideStyle = guideStyleDelegate.value,
                    onGuideStyleChange = remember(viewModel) { SetGuideStyleAction(viewModel) },
                    onImageClick = remember { { imagePath -> fullScreenImagePathDelegate.value = imagePath } },
                    onReportMessage = onReportMessage,
                    apiRoot = viewModel.placePhotoApiRoot(),
                    bearerToken = placePhotoBearerDelegate.value,
                    handsFreeSilenceSec = (
                        handsFreeSilenceMsDelegate.value / 1000
                        ).toInt(),
                    modifier = Modifier.padding(padding)
                )
            // Edit-only callbacks are passed as null outside Edit mode. onSaveEdit also needs a
            // dirty draft, and onDeleteTour also needs a non-null onTourDeleted. onSearchPlaces
            // and onResolvePlace are not remembered, so the panel gets new lambdas on every
            // recomposition. The place search passes null for every optional filter, and place
            // resolution passes null for its last argument.
            CreateTourPhase.Review ->
                TourReviewPanel(
                    draft = reviewDraftDelegate.value,
                    isEditMode = modeDelegate.value == TourSetupMode.Edit,
                    onDraftEdit = remember(viewModel) { UpdateReviewDraftAction(viewModel) },
                    onStartConversation = remember(
                        viewModel,
                        permissionLauncher,
                        requiredPermissions
                    ) {
                        // A conversation start that needs the mic records itself in
                        // pendingConversationStartDelegate, which is passed as a holder so the
                        // permission result can be matched to it later.
                        RequestConversationStartAction(
                            viewModel,
                            permissionLauncher,
                            requiredPermissions,
                            pendingConversationStartDelegate
                        )
                    },
                    onCreateTour = remember(viewModel, onTourCreated) { { viewModel.createTour(onTourCreated) } },
                    onSaveEdit = if (modeDelegate.value == TourSetupMode.Edit && reviewDirtyDelegate.value) {
                        // This remember sits inside the if, so its slot exists only while the
                        // draft is dirty in Edit mode. If the condition turns false and later true
                        // again, a new SaveReviewPlanAction is created.
                        remember(viewModel) { SaveReviewPlanAction(viewModel) }
                    } else null,
                    onDiscardEdits = remember(viewModel) { DiscardPlanEditsAction(viewModel) },
                    onDeleteTour = if (modeDelegate.value == TourSetupMode.Edit && onTourDeleted != null) {
                        // onTourDeleted is a key here as well, so a new callback from the caller
                        // produces a new lambda instead of calling a stale one. The smart cast to
                        // non-null holds inside the lambda because the parameter cannot be
                        // reassigned.
                        remember(viewModel, onTourDeleted) { {
                            // deleteTour receives the caller's callback directly; this lambda adds
                            // no extra step of its own.
                            viewModel.deleteTour(onTourDeleted) } }
                    } else null,
                    planBusy = planBusyDelegate.value,
                    tripPhotos = tripPhotosDelegate.value,
                    onViewImage = remember { { imagePath -> fullScreenImagePathDelegate.value = imagePath } },
                    onEntryEditorOpenChange = remember { { open -> entryEditorOpenDelegate.value = open } },
                    validationResult = reviewValidationDelegate.value,
                    placeEditorOnly = placeEditorOnly,
                    initialEditPlaceName = initialEditPlaceName,
                    onSavePlace = remember(viewModel, onBack) { { viewModel.persistPlaceEditor(onBack) } },
                    onSearchPlaces = { query -> autocompleteTourPlaces(viewModel, query, null, null, null, null, null) },
                    onResolvePlace = { placeId -> resolveTourPlaceDetails(viewModel, placeId, null) },
                    modifier = Modifier.padding(padding)
                )
        }
        // In place-editor-only mode the overlay covers the panel until entryEditorOpenDelegate
        // turns true. That flag is written only by the review panel's onEntryEditorOpenChange
        // lambda above, so the overlay stays until the panel reports that the entry editor is
        // open.
        if (placeEditorOnly && !entryEditorOpenDelegate.value) {
            // The opaque cream background hides the panel underneath while it loads. A zIndex of 8
            // keeps it above the panel but below the snackbar host.
            BrandScreenLoading(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BrandColors.cream)
                    .zIndex(8f)
            )
        }
        // The snackbar host is aligned to the top centre and inset by the same padding as the
        // panels, so messages avoid the surrounding bars. A zIndex of 10 keeps it visible even
        // while the loading overlay is shown.
        AppChromeSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(padding)
                .zIndex(10f)
        )
    }
}
