package com.lanvotia.anyaudioguide.ui.trip

import android.Manifest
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
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.InterviewQueueState
import com.lanvotia.anyaudioguide.audio.RecordingProgress
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.domain.model.GuideStylePrefs
import com.lanvotia.anyaudioguide.domain.model.TourDraft
import com.lanvotia.anyaudioguide.domain.model.TourValidationResult
import com.lanvotia.anyaudioguide.domain.pipeline.InterviewPipelineState
import com.lanvotia.anyaudioguide.ui.components.TipsPlace
import com.lanvotia.anyaudioguide.ui.components.unmuteHintForHandsFree
import com.lanvotia.anyaudioguide.ui.guide.ChatMessageItem
import com.lanvotia.anyaudioguide.viewmodel.CreateTourPhase
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel
import com.lanvotia.anyaudioguide.viewmodel.TourSetupMode
import java.io.File

private fun ignoreChatMessage(@Suppress("UNUSED_PARAMETER") item: ChatMessageItem) = Unit

private fun State<CreateTourPhase>.readPhase(): CreateTourPhase = this.value

private fun State<TourSetupMode>.readMode(): TourSetupMode = this.value

private fun State<InterviewPipelineState>.readInterviewState(): InterviewPipelineState = this.value

private fun State<List<ChatMessageItem>>.readInterviewMessages(): List<ChatMessageItem> = this.value

private fun State<Set<Long>>.readPendingInterviewAudioTurnIds(): Set<Long> = this.value

private fun State<Boolean>.readCanSeeMessageDebugInfo(): Boolean = this.value

private fun State<Boolean>.readCanLoadOlderInterviewMessages(): Boolean = this.value

private fun MutableState<String?>.readPlacePhotoBearer(): String? = this.value

private fun MutableState<String?>.writePlacePhotoBearer(value: String?) {
    this.value = value
}

private fun State<RecordingProgress>.readRecordingProgress(): RecordingProgress = this.value

private fun State<Boolean>.readIsOnline(): Boolean = this.value

private fun State<Boolean>.readHandsFreeEnabled(): Boolean = this.value

private fun State<Long>.readHandsFreeSilenceMs(): Long = this.value

private fun State<Boolean>.readAudioMuted(): Boolean = this.value

private fun State<GuideSoundMode>.readGuideSoundMode(): GuideSoundMode = this.value

private fun State<InterviewQueueState>.readQueueState(): InterviewQueueState = this.value

private fun State<Float>.readPlaybackSpeed(): Float = this.value

private fun State<GuideStylePrefs>.readGuideStyle(): GuideStylePrefs = this.value

private fun State<String?>.readPendingInterviewImagePath(): String? = this.value

private fun State<TourDraft>.readReviewDraft(): TourDraft = this.value

private fun State<TourValidationResult>.readReviewValidation(): TourValidationResult = this.value

private fun State<Boolean>.readReviewDirty(): Boolean = this.value

private fun State<Int>.readValidationFocusNonce(): Int = this.value

private fun State<List<String>>.readTripPhotos(): List<String> = this.value

private fun State<Boolean>.readPlanBusy(): Boolean = this.value

private fun State<String?>.readMessage(): String? = this.value

private fun State<String>.readTextInput(): String = this.value

private fun MutableState<Boolean>.readPendingInterviewStart(): Boolean = this.value

private fun MutableState<Boolean>.writePendingInterviewStart(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readPendingConversationStart(): Boolean = this.value

private fun MutableState<Boolean>.writePendingConversationStart(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.readFullScreenImagePath(): String? = this.value

private fun MutableState<String?>.writeFullScreenImagePath(value: String?) {
    this.value = value
}

private fun MutableState<File?>.readCaptureOutputFile(): File? = this.value

private fun MutableState<File?>.writeCaptureOutputFile(value: File?) {
    this.value = value
}

private fun DisposableEffectScope.observeCreateTourLifecycle(
    lifecycleOwner: LifecycleOwner,
    viewModel: CreateTourViewModel,
): DisposableEffectResult {
    // ON_START arrives each time the screen returns to the foreground. It is also delivered on
    // registration if the owner is already started.
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(viewModel, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed when the effect leaves composition, so the lifecycle holds no
    // reference to the view model afterwards.
    return onDisposeLifecycleObserver(lifecycleOwner, observer)
}

private fun onLifecycleEvent(
    viewModel: CreateTourViewModel,
    @Suppress("UNUSED_PARAMETER") owner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // Other lifecycle events are ignored.
    if (event == Lifecycle.Event.ON_START) {
        viewModel.onCreateTourVisible()
    }
}

// A gallery pick returns a content URI; a camera capture writes into the prepared file.
private fun onCaptureResult(
    viewModel: CreateTourViewModel,
    captureOutputFile: MutableState<File?>,
    result: ActivityResult,
) {
    // Read the prepared file and any returned URI before the slot is cleared below.
    val captureFile = captureOutputFile.readCaptureOutputFile()
    val pickedUri = result.data?.data
    // Clear the slot before branching so a later result can never reuse this file, whichever way
    // this result ends.
    captureOutputFile.writeCaptureOutputFile(null)
    if (result.resultCode != Activity.RESULT_OK) {
        // On cancel or failure the prepared capture file is deleted.
        captureFile?.delete()
        return
    }
    when {
        // A returned URI wins. A camera capture written to EXTRA_OUTPUT normally returns no data,
        // so that case falls through to the file check.
        pickedUri != null -> viewModel.onInterviewGalleryImagePicked(pickedUri)
        // The camera may finish with RESULT_OK yet leave the file missing or zero bytes. Only a
        // non-empty file is handed on, and anything else is deleted.
        captureFile != null && captureFile.exists() && captureFile.length() > 0L ->
            viewModel.onInterviewImageCaptured(captureFile)
        else -> captureFile?.delete()
    }
}

private fun launchPhotoChooser(
    viewModel: CreateTourViewModel,
    context: Context,
    photoChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    captureOutputFile: MutableState<File?>,
) {
    val captureFile = viewModel.createInterviewImageCaptureFile()
    // Store the file before launching so onCaptureResult can find it when the result arrives.
    captureOutputFile.writeCaptureOutputFile(captureFile)
    val captureUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        captureFile,
    )
    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
        // The camera app needs write access to fill the URI, and read access is granted alongside
        // it.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
    val pickIntent = Intent(
        Intent.ACTION_PICK,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    ).apply {
        type = "image/*"
    }
    val chooser = Intent.createChooser(
        pickIntent,
        context.getString(R.string.guide_add_photo_chooser),
    ).apply {
        // The gallery pick is the chooser's main intent, and the camera capture is offered next to
        // it as an extra choice.
        putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
    }
    photoChooserLauncher.launch(chooser)
}

private fun MutableState<Boolean>.readPendingRecordStart(): Boolean = this.value

private fun MutableState<Boolean>.writePendingRecordStart(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readPendingHandsFreeEnable(): Boolean = this.value

private fun MutableState<Boolean>.writePendingHandsFreeEnable(value: Boolean) {
    this.value = value
}

private fun onPermissionsResult(
    viewModel: CreateTourViewModel,
    context: Context,
    pendingInterviewStart: MutableState<Boolean>,
    pendingConversationStart: MutableState<Boolean>,
    pendingRecordStart: MutableState<Boolean>,
    pendingHandsFreeEnable: MutableState<Boolean>,
    guideSoundMode: State<GuideSoundMode>,
    results: Map<String, Boolean>,
) {
    // Only RECORD_AUDIO decides the outcome. Other entries in the map are ignored.
    val granted = results[Manifest.permission.RECORD_AUDIO] == true
    if (granted) {
        viewModel.onMicPermissionGranted()
        // At most one pending action runs per grant, checked in this order: interview,
        // conversation, record, hands-free. Each flag is cleared before its action so it cannot
        // run twice.
        if (pendingInterviewStart.readPendingInterviewStart()) {
            pendingInterviewStart.writePendingInterviewStart(false)
            viewModel.ensureInterviewStarted()
        } else if (pendingConversationStart.readPendingConversationStart()) {
            pendingConversationStart.writePendingConversationStart(false)
            viewModel.startConversationFromReview()
        } else if (pendingRecordStart.readPendingRecordStart()) {
            pendingRecordStart.writePendingRecordStart(false)
            viewModel.onInterviewRecordStart()
        } else if (pendingHandsFreeEnable.readPendingHandsFreeEnable()) {
            pendingHandsFreeEnable.writePendingHandsFreeEnable(false)
            // The unmute hint is shown only when hands-free was actually enabled and a hint exists
            // for the current sound mode.
            if (viewModel.enableHandsFree()) {
                unmuteHintForHandsFree(context, guideSoundMode.readGuideSoundMode())?.let {
                    viewModel.showMessage(it)
                }
            }
        }
    } else {
        // On denial every pending flag is cleared, so a later grant from another request cannot
        // start a stale action.
        pendingInterviewStart.writePendingInterviewStart(false)
        pendingConversationStart.writePendingConversationStart(false)
        pendingRecordStart.writePendingRecordStart(false)
        pendingHandsFreeEnable.writePendingHandsFreeEnable(false)
        viewModel.clearMessage()
    }
}

private fun requestConversationStart(
    viewModel: CreateTourViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    pendingConversationStart: MutableState<Boolean>,
) {
    if (viewModel.hasMicPermission()) {
        viewModel.startConversationFromReview()
    } else {
        // The flag is set before launching so onPermissionsResult can resume this action once
        // access is granted.
        pendingConversationStart.writePendingConversationStart(true)
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}

private fun onRecordPressStart(
    viewModel: CreateTourViewModel,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    pendingRecordStart: MutableState<Boolean>,
) {
    if (viewModel.hasMicPermission()) {
        viewModel.onInterviewRecordStart()
    } else {
        // Same pattern as conversation start: record is retried from onPermissionsResult after a
        // grant.
        pendingRecordStart.writePendingRecordStart(true)
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}

private fun onHandsFreePress(
    viewModel: CreateTourViewModel,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requiredPermissions: List<String>,
    guideSoundMode: State<GuideSoundMode>,
    pendingHandsFreeEnable: MutableState<Boolean>,
) {
    if (viewModel.hasMicPermission()) {
        if (viewModel.enableHandsFree()) {
            unmuteHintForHandsFree(context, guideSoundMode.readGuideSoundMode())?.let {
                viewModel.showMessage(it)
            }
        }
    } else {
        // Hands-free is enabled from onPermissionsResult after a grant, and the unmute hint check
        // runs there as well.
        pendingHandsFreeEnable.writePendingHandsFreeEnable(true)
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}

private fun MutableState<String?>.clearFullScreenImagePath() {
    writeFullScreenImagePath(null)
}

private fun MutableState<Boolean>.readEntryEditorOpen(): Boolean = this.value

private fun MutableState<Boolean>.writeEntryEditorOpen(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readShowTips(): Boolean = this.value

private fun MutableState<Boolean>.writeShowTips(value: Boolean) {
    this.value = value
}

private fun MutableState<TipsPlace>.readTipsPlace(): TipsPlace = this.value

private fun onDisposeLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
