/*
 * Routes each realtime event by its type to the view model or its playback sync. Most trip-scoped
 * branches first check for an active trip with a server id and require the event to name that same
 * trip. The message and chapter branches also require an active tour chat session. A failed check
 * returns silently. Longer work, such as message sync, chapter ingest, joining presence, leaving a
 * trip or refreshing it, is launched in the view model scope, so emit returns without waiting.
 * Logging and map updates run inline, and types with no branch are ignored.
 */
package com.lanvotia.anyaudioguide.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class RealtimeEventCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<RealtimeEvent> {

    override suspend fun emit(value: RealtimeEvent) {
        val ev = value
        when (ev.type) {
                        "message_updated", "message_created" -> {
                            if (!viewModel._tourChatSessionActive.value) return
                            val trip = viewModel._activeTrip.value ?: return
                            val serverTripId = trip.serverTripId ?: return
                            // Events without a trip id are dropped, so only events that name this
                            // exact server trip get through.
                            if (ev.trip_id == null || ev.trip_id != serverTripId) return
                            val md = ev.message_data ?: return
                            // The trip captured above is passed as it is, even if the active trip
                            // changes before the coroutine runs.
                            viewModel.viewModelScope.launch {
                                viewModel.syncUpsertedMessage(trip, md)
                            }
                        }
                        "guest_prompt" -> {
                            if (!viewModel._tourChatSessionActive.value) return
                            val trip = viewModel._activeTrip.value ?: return
                            val serverTripId = trip.serverTripId ?: return
                            if (ev.trip_id == null || ev.trip_id != serverTripId) return
                            // Non-owners return here. For owners the prompt is only logged, so no
                            // branch acts on it.
                            if (!trip.membershipRole.equals("owner", ignoreCase = true)) return
                            viewModel.log.ui("guest_prompt_ignored", "from=${ev.user_id} use_chat_message")
                        }
                        "chapter_audio_ready" -> {
                            if (!viewModel._tourChatSessionActive.value) return
                            val trip = viewModel._activeTrip.value ?: return
                            val serverTripId = trip.serverTripId ?: return
                            if (ev.trip_id == null || ev.trip_id != serverTripId) return
                            val messageId = ev.message_id ?: return
                            // A missing or blank public id drops the event. A missing index
                            // becomes 0.
                            val publicId = ev.public_id?.takeIf { it.isNotBlank() } ?: return
                            val index = ev.index ?: 0
                            viewModel.viewModelScope.launch {
                                chapterAudioIngest(
                                    viewModel = viewModel,
                                    tripEntity = trip,
                                    serverMessageId = messageId,
                                    index = index,
                                    publicId = publicId,
                                    ev = ev,
                                )
                            }
                        }
                        "chapter_audio_done" -> {
                            if (!viewModel._tourChatSessionActive.value) return
                            val trip = viewModel._activeTrip.value ?: return
                            val serverTripId = trip.serverTripId ?: return
                            if (ev.trip_id == null || ev.trip_id != serverTripId) return
                            val messageId = ev.message_id ?: return
                            viewModel.log.ui(
                                "chapter_ws_done",
                                "messageId=$messageId ok=${ev.ok} failed=${ev.failed ?: 0}",
                            )
                            // Example: ok=true with failed=2 stores 2. ok=false with failed
                            // missing stores 1 through coerceAtLeast. ok=null with failed=0 stores
                            // nothing. A failed done event therefore always records at least one.
                            val failedCount = ev.failed ?: 0
                            if (ev.ok == false || failedCount > 0) {
                                viewModel.wsChapterDoneFailed[messageId] = failedCount.coerceAtLeast(1)
                            }
                            // This runs for every done event of the active trip, whether or not
                            // any chapters failed.
                            viewModel.guideRepository.trackPendingServerAudio(trip.id, messageId)
                        }
                        "playback_sync" -> {
                            // This branch and the next two pass the event on without the session
                            // or trip checks used above.
                            viewModel.tourPlaybackSync.handleEvent(ev)
                        }
                        "broadcast_state" -> {
                            viewModel.tourPlaybackSync.handleEvent(ev)
                        }
                        "presence" -> {
                            viewModel.tourPlaybackSync.handleEvent(ev)
                            if (ev.event == "join") {
                                val trip = viewModel._activeTrip.value
                                // If no trip is active, or its server id is null, a join event
                                // with no trip id also matches here, because null equals null, and
                                // joinPresence runs.
                                if (ev.trip_id == trip?.serverTripId) {
                                    viewModel.log.ui(
                                        "ws_presence_join",
                                        "user=${ev.email} tripId=${ev.trip_id}",
                                    )
                                    viewModel.viewModelScope.launch {
                                        viewModel.joinPresence()
                                    }
                                }
                            }
                        }
                        "broadcast_denied" -> {
                            // Insync is turned off before the message is shown. The reason "limit"
                            // selects the day-limit text. Any other reason, or a missing one,
                            // selects the paid-plan text.
                            viewModel.tourPlaybackSync.setInsyncEnabled(enabled = false)
                            val msg = when (ev.message) {
                                "limit" -> viewModel.context.getString(R.string.guide_broadcast_day_limit)
                                else -> viewModel.context.getString(R.string.guide_broadcast_needs_paid)
                            }
                            viewModel.showMessage(msg)
                            viewModel.log.ui("broadcast_denied", "reason=${ev.message}")
                        }
                        "member_removed" -> {
                            val trip = viewModel._activeTrip.value ?: return
                            val serverTripId = trip.serverTripId ?: return
                            if (ev.trip_id == null || ev.trip_id != serverTripId) return
                            val selfId = viewModel._selfServerUserId.value
                            // Only removal of this device's own user is acted on. If the own
                            // server user id is not yet known, the event is dropped.
                            if (selfId == null || ev.user_id != selfId) return
                            // Owners are never made to leave through this path, even if they are
                            // named as removed.
                            if (trip.membershipRole.equals("owner", ignoreCase = true)) return
                            viewModel.log.ui("member_removed_kick", "tripId=$serverTripId")
                            viewModel.viewModelScope.launch {
                                viewModel.leaveAfterHostRemoved(trip, serverTripId)
                            }
                        }
                        "sharing_ended" -> {
                            val trip = viewModel._activeTrip.value ?: return
                            val serverTripId = trip.serverTripId ?: return
                            if (ev.trip_id == null || ev.trip_id != serverTripId) return
                            // Unlike member_removed, there is no user check here, so every
                            // non-owner member of the trip leaves when sharing ends.
                            if (trip.membershipRole.equals("owner", ignoreCase = true)) return
                            viewModel.log.ui("sharing_ended_kick", "tripId=$serverTripId")
                            viewModel.viewModelScope.launch {
                                viewModel.leaveAfterHostEnded(trip, serverTripId)
                            }
                        }
                        "trip_updated" -> {
                            // This is logged before any check, so updates for other trips, or
                            // updates arriving with no active trip, are still recorded.
                            viewModel.log.ui(
                                "ws_trip_updated",
                                "tripId=${ev.trip_id} rev=${ev.revision} actor=${ev.user_id} activeServerId=${viewModel._activeTrip.value?.serverTripId}",
                            )
                            val trip = viewModel._activeTrip.value ?: return
                            // A non-null event trip id that equals the active trip's server id
                            // refreshes that trip. Events without a trip id never trigger a
                            // refresh.
                            if (ev.trip_id != null && ev.trip_id == trip.serverTripId) {
                                viewModel.viewModelScope.launch {
                                    viewModel.refreshTrip()
                                }
                            }
                        }
                    }
    }
}
