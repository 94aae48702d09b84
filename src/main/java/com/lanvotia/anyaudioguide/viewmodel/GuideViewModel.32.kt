package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.audio.AudioFileDuration
import com.lanvotia.anyaudioguide.audio.CannedIntroKind
import com.lanvotia.anyaudioguide.audio.CannedIntroPlayer
import com.lanvotia.anyaudioguide.audio.GuideAudioPlayer
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.GuideApi
import com.lanvotia.anyaudioguide.data.remote.TripMessageSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GuideViewModel : ViewModel() {
    private lateinit var context: Context
    private lateinit var guideApi: GuideApi
    private lateinit var guideAudioPlayer: GuideAudioPlayer
    private lateinit var cannedIntroPlayer: CannedIntroPlayer
    private lateinit var tripMessageSync: TripMessageSync
    private lateinit var _activeTrip: MutableStateFlow<TripEntity?>
    private lateinit var tripSync: TripSync
    private lateinit var _showFreeTourCapDialog: MutableStateFlow<Boolean>
    private val tourStartIntroResolved = mutableSetOf<Long>()
    private var tourStartIntroInFlightTripId: Long? = null
    private lateinit var _cannedIntroBusy: MutableStateFlow<Boolean>
    private lateinit var tripRepository: TripRepository
    private lateinit var log: AppLogger
    private var pendingQuickStartTripId: Long? = null
    private var pendingCannedIntroPath: String? = null

    /** One-shot canned tour-start intro. */
    private fun maybePlayTourStartIntro(trigger: TourStartIntroTrigger) {
        if (!trigger.sessionActive) return
        val tripId = trigger.tripId ?: return
        if (!trigger.pipelineIdle || !trigger.online) return
        if (tourStartIntroResolved.contains(tripId)) return
        // Quick start trips skip the canned intro.
        if (pendingQuickStartTripId == tripId) return
        if (tourStartIntroInFlightTripId == tripId) return
        val inlineState = guideAudioPlayer.state.value
        if (inlineState.isPlaying || _cannedIntroBusy.value) return
        if (!guideApi.isSignedIn()) return

        // Marked before the coroutine starts, so a second trigger for the same trip that arrives
        // before it finishes returns at the in-flight check.
        tourStartIntroInFlightTripId = tripId
        viewModelScope.launch {
            try {
                val remote = tripRepository.getTrip(tripId)
                if (remote?.tourStartIntroPlayed == true) {
                    tourStartIntroResolved.add(tripId)
                    log.ui("tour_start_canned_intro_skip", "tripId=$tripId reason=flag")
                    return@launch
                }
                // Set before preparing so the busy check blocks other intro attempts; every early
                // exit after this point clears it.
                _cannedIntroBusy.value = true
                val clip = cannedIntroPlayer.prepareRandom(CannedIntroKind.TourStart)
                // Preparing the clip suspends, and the active trip may change in the meantime; the
                // clip is then dropped without marking the trip resolved.
                if (_activeTrip.value?.id != tripId) {
                    _cannedIntroBusy.value = false
                    return@launch
                }
                // The flag is read again because it may have been set while the clip was being
                // prepared.
                val flagCheck = tripRepository.getTrip(tripId)
                if (flagCheck?.tourStartIntroPlayed == true) {
                    tourStartIntroResolved.add(tripId)
                    _cannedIntroBusy.value = false
                    log.ui("tour_start_canned_intro_skip", "tripId=$tripId reason=flag_after_prep")
                    return@launch
                }
                val path = clip.audioFile.absolutePath
                val durationMs = AudioFileDuration.durationMs(path)
                // A failed server record yields null instead of aborting, so the intro still plays
                // and is stored only as a local turn.
                val recorded = runCatching {
                    tripSync.recordTourStartIntro(tripId, clip.text, durationMs)
                }.getOrNull()
                if (recorded == null || !recorded.tour_start_intro_played) {
                    tripRepository.appendAssistantTurnAbbrev(
                        tripId = tripId,
                        spokenText = clip.text,
                        audioPath = path,
                    )
                } else {
                    recorded.message?.let { msg ->
                        tripMessageSync.upsertFromGuideResponse(
                            tripId = tripId,
                            userMessage = null,
                            assistantMessage = msg,
                            guideMeta = null,
                            playbackPath = path,
                        )
                    }
                    tripRepository.setTourStartIntroPlayed(tripId, true)
                    // Updated in memory only while the same trip is still active.
                    _activeTrip.value?.let { current ->
                        if (current.id == tripId) {
                            _activeTrip.value = current.copy(tourStartIntroPlayed = true)
                        }
                    }
                    if (recorded.free_tour_cap_warning) _showFreeTourCapDialog.value = true
                    // The server already held an intro for this trip, so the trip is resolved
                    // without playing it again.
                    if (!recorded.created) {
                        tourStartIntroResolved.add(tripId)
                        clearCannedIntroBusy()
                        log.ui("tour_start_canned_intro_skip", "tripId=$tripId reason=already_on_server")
                        return@launch
                    }
                }
                pendingCannedIntroPath = path
                // Added after the play decision, so a trip whose attempt threw can be retried on a
                // later trigger.
                tourStartIntroResolved.add(tripId)
                guideAudioPlayer.play(
                    audioPath = path,
                    artist = context.getString(R.string.media_tour_welcome),
                    title = context.getString(R.string.media_brand_name),
                )
                log.ui("tour_start_canned_intro", "tripId=$tripId index=${clip.index}")
            } catch (e: ApiException) {
                clearCannedIntroBusy()
                log.warn(AppLogger.Area.AUDIO, "tour_start_intro_failed", e.message ?: "unknown")
            } catch (e: Exception) {
                clearCannedIntroBusy()
                log.warn(AppLogger.Area.AUDIO, "tour_start_intro_failed", e.message ?: "unknown")
            } finally {
                // Cleared only if still this trip, because a call for another trip can overwrite
                // the marker while this one is running.
                if (tourStartIntroInFlightTripId == tripId) {
                    tourStartIntroInFlightTripId = null
                }
            }
        }
    }

}
