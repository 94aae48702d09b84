package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.ViewModel
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.data.local.entity.ConversationTurnEntity
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.dto.MessageAudioResponse
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow

class GuideViewModel(
    private val guideApi: GuideApi,
    internal val appSettings: AppSettingsRepository,
    internal val guideRepository: GuideRepository,
    internal val log: AppLogger,
) : ViewModel() {

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)

    // Asks the server to regenerate missing chapter clips; only trip owners may do so.
    // Returns true when a repair was requested.
    private suspend fun repairMissingChapterAudioIfNeeded(
        turn: ConversationTurnEntity,
        resp: MessageAudioResponse,
    ): Boolean {
        if (!resp.needsMissingAudioRepair()) return false

        val trip = _activeTrip.value ?: return false
        // The role match ignores case; any role other than owner returns false without contacting
        // the server.
        if (!trip.membershipRole.equals("owner", ignoreCase = true)) return false

        // A turn without a server message id cannot be repaired.
        val serverMessageId = turn.serverMessageId ?: return false
        val expected = resp.expected_clip_count
        // Clips with a blank public_id count as missing, so "have" can be lower than the list
        // size.
        val have = resp.clipList.count { it.public_id.isNotBlank() }

        log.ui(
            "chapter_audio_repair",
            "messageId=$serverMessageId expected=$expected have=$have missing=${resp.missing_clip_indexes}",
        )
        guideApi.regenerateMessageAudio(
            tripId = turn.tripId,
            messageId = serverMessageId,
            voicePreset = appSettings.getTtsVoice(),
            force = true,
        )
        // Tracking starts only after the regenerate call returns; if that call throws, nothing is
        // tracked and the exception propagates.
        guideRepository.trackPendingServerAudio(turn.tripId, serverMessageId)
        return true
    }
}
