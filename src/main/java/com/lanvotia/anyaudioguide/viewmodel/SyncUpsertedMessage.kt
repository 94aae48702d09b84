/*
 * Upserts a JSON message into the active trip, passes its turn, audio_complete flag, id, role and
 * guide type to the repository's server-audio expectation, then notifies tour playback.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import kotlinx.serialization.json.JsonElement

internal suspend fun GuideViewModel.syncUpsertedMessage(
    active: TripEntity,
    data: JsonElement,
) {
    val upserted =
        tripMessageSync.upsertFromJsonElement(active.id, data)
    guideRepository.expectServerAudioIfIncomplete(
        active.id,
        upserted.turnId,
        upserted.message.audio_complete,
        upserted.message.id,
        upserted.message.role,
        upserted.message.guide_type,
    )
    tourPlaybackSync.onLocalMessagesUpdated()
}
