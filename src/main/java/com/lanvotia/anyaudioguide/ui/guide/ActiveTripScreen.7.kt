package com.lanvotia.anyaudioguide.ui.guide

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanvotia.anyaudioguide.domain.model.StorytellingMode
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

// Callbacks for the guide chat controls: sending prompts and messages, chat audio playback,
// quoting, reveal, dialogs and recording.
private fun sendGuidePrompt(
    viewModel: GuideViewModel,
    context: Context,
    mode: StorytellingMode,
) {
    viewModel.sendTextMessage(mode.localizedPrompt(context))
}

private fun toggleGuideAudio(
    viewModel: GuideViewModel,
    chatMessages: State<List<ChatMessageItem>>,
    selectedGuideAudioPath: MutableState<String?>,
    audioPath: String,
) {
    // The selection moves only when the path belongs to a guide media message in the list, but
    // playback toggles either way.
    if (ChatAudioActions.selectedGuideMediaMessage(chatMessages.value, audioPath, null) != null) {
        selectedGuideAudioPath.value = audioPath
    }
    viewModel.toggleChatAudio(audioPath)
}

private fun seekGuideAudio(
    viewModel: GuideViewModel,
    chatMessages: State<List<ChatMessageItem>>,
    selectedGuideAudioPath: MutableState<String?>,
    audioPath: String,
    positionMs: Long,
) {
    if (ChatAudioActions.selectedGuideMediaMessage(chatMessages.value, audioPath, null) != null) {
        selectedGuideAudioPath.value = audioPath
    }
    viewModel.seekChatAudio(audioPath, positionMs)
}

private fun setFullScreenImage(
    fullScreenImagePath: MutableState<String?>,
    imagePath: String,
) {
    fullScreenImagePath.value = imagePath
}

private fun quoteMessage(
    quotedMessage: MutableState<ChatMessageItem?>,
    msg: ChatMessageItem,
) {
    quotedMessage.value = msg
}

private fun playChatAudio(
    audioPath: String,
    viewModel: GuideViewModel,
    selectedGuideAudioPath: MutableState<String?>,
) {
    // Unlike toggleGuideAudio, the sheet always selects the path before playing.
    selectedGuideAudioPath.value = audioPath
    viewModel.toggleChatAudio(audioPath)
}

private fun seekChatAudioFromSheet(
    audioPath: String,
    viewModel: GuideViewModel,
    selectedGuideAudioPath: MutableState<String?>,
    positionMs: Long,
) {
    selectedGuideAudioPath.value = audioPath
    viewModel.seekChatAudio(audioPath, positionMs)
}

private fun skipChatAudio(
    viewModel: GuideViewModel,
    audioPath: String,
    deltaMs: Long,
) {
    viewModel.skipChatAudio(audioPath, deltaMs)
}

private fun stopChatAudio(
    viewModel: GuideViewModel,
    selectedGuideAudioPath: MutableState<String?>,
) {
    // The selection is cleared before playback stops.
    selectedGuideAudioPath.value = null
    viewModel.stopChatAudio()
}

private fun openMediaSpeedDialog(showMediaSpeedDialog: MutableState<Boolean>) {
    showMediaSpeedDialog.value = true
}

private fun revealGuideMessage(
    selectedMessage: ChatMessageItem,
    revealGuideMessageId: MutableState<Long?>,
    revealGuideNonce: MutableState<Int>,
) {
    revealGuideMessageId.value = selectedMessage.id
    // The nonce changes on every call, so revealing the same message id twice still changes state.
    revealGuideNonce.value = revealGuideNonce.value + 1
}

private fun clearQuotedMessage(quotedMessage: MutableState<ChatMessageItem?>) {
    quotedMessage.value = null
}

private fun sendComposedMessage(
    viewModel: GuideViewModel,
    context: Context,
    textInput: State<String>,
    quotedMessage: MutableState<ChatMessageItem?>,
    pendingImagePath: State<String?>,
) {
    // Blank text with no quote sends only a pending image, and does nothing without one. A quote
    // with blank text still goes through the text path.
    if (textInput.value.isBlank() && quotedMessage.value == null) {
        if (pendingImagePath.value != null) {
            viewModel.sendPendingImageAlone()
        }
    } else {
        viewModel.sendTextMessage(
            text = textInput.value,
            quoteLabel = quotedMessage.value?.userSenderLabel(context),
            quoteText = quotedMessage.value?.text,
            quoteImagePath = quotedMessage.value?.imagePath,
            quoteServerMediaId = quotedMessage.value?.serverMediaId,
        )
        // The quote is cleared only after a text send, so an image-only send keeps it.
        quotedMessage.value = null
    }
}

private fun onRecordButtonPress(
    isRecording: Boolean,
    viewModel: GuideViewModel,
    canStartRecord: Boolean,
    pendingImagePath: State<String?>,
    handsFreeEnabled: State<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    requiredPermissions: List<String>,
    context: Context,
    pendingRecordAboutImage: MutableState<Boolean>,
    pendingRecordStart: MutableState<Boolean>,
) {
    // Order matters: a press while recording always stops. A pending image in hands-free mode
    // records about that image even if canStartRecord is false. Otherwise the press is ignored
    // unless canStartRecord.
    when {
        isRecording -> viewModel.onRecordStop()
        pendingImagePath.value != null && handsFreeEnabled.value -> {
            onRecordAboutImagePress(
                permissionLauncher = permissionLauncher,
                requiredPermissions = requiredPermissions,
                viewModel = viewModel,
                context = context,
                pendingRecordAboutImage = pendingRecordAboutImage,
            )
        }
        canStartRecord -> {
            onRecordPressStart(
                permissionLauncher = permissionLauncher,
                requiredPermissions = requiredPermissions,
                viewModel = viewModel,
                context = context,
                pendingRecordStart = pendingRecordStart,
            )
        }
    }
}

private fun openStyleDialog(showStyleDialog: MutableState<Boolean>) {
    showStyleDialog.value = true
}

@Composable
private fun PendingImageSection(
    pendingImagePath: State<String?>,
    viewModel: GuideViewModel,
    fullScreenImagePath: MutableState<String?>,
) {
    // Nothing is composed when no image is pending.
    val path = pendingImagePath.value ?: return
    // The callbacks are remembered so the thumbnail gets the same lambdas on recomposition.
    // onViewFull is rebuilt when the path changes.
    val onSend = remember(viewModel) { viewModel::sendPendingImageAlone }
    val onViewFull =
        remember(path) {
            { fullScreenImagePath.value = path }
        }
    PendingImageThumb(
        path = path,
        onSend = onSend,
        onViewFull = onViewFull,
    )
}
