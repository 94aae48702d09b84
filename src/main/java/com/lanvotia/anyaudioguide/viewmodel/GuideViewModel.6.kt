package com.lanvotia.anyaudioguide.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.invite.JoinFailure
import com.lanvotia.anyaudioguide.data.invite.JoinInviteDeepLink
import com.lanvotia.anyaudioguide.data.invite.JoinRejectedException
import com.lanvotia.anyaudioguide.data.local.entity.TripEntity
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.remote.UpsertedServerMessage
import com.lanvotia.anyaudioguide.data.repository.GuideRepository
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GuideViewModel(
    application: Application,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val tripSync: TripSync,
    private val joinInviteDeepLink: JoinInviteDeepLink,
    private val log: AppLogger,
) : ViewModel() {

    private val context: Context = application.applicationContext

    private val _activeTrip = MutableStateFlow<TripEntity?>(null)
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private val presenceCount: StateFlow<Int> = TripSession.joinedUsers()

    private suspend fun prepareShareInvite(tripId: Long, onReady: (ShareInviteContent) -> Unit) {
        val trip = tripRepository.getTrip(tripId)
        if (trip == null) {
            showMessage(context.getString(R.string.msg_tour_not_found))
            return
        }
        val role = trip.membershipRole.trim()
        // A blank role passes this check, so only a non-blank role other than "owner" (in any
        // letter case) is refused.
        if (role.isNotEmpty() && !role.equals("owner", ignoreCase = true)) {
            showMessage(context.getString(R.string.msg_only_owner_invite))
            return
        }
        try {
            val invite = tripSync.createInvite(trip.id)
            markTripShared(trip.id, reason = "invite_created")
            // Reloads the shown trip so it reflects changes made after the invite was created.
            if (_activeTrip.value?.id == tripId) {
                _activeTrip.value = tripRepository.getTrip(tripId)
            }
            val url = invite.share_url.takeIf { it.isNotBlank() }
                ?: "https://tour-invites.example/join/${invite.code}"
            val body = invite.share_text.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.msg_share_invite_text, url)
            onReady(ShareInviteContent(url, body))
        } catch (e: Exception) {
            log.warn(AppLogger.Area.UI, "share_invite_fail", e.message ?: "error")
            // The error's own message is shown when it has one, with the generic text as the
            // fallback.
            showMessage(e.message ?: context.getString(R.string.msg_could_not_create_invite))
        }
    }

    /** Marks [tripId] as shared and refreshes the active trip if it is still shown as not shared. */
    private suspend fun markTripShared(tripId: Long, reason: String) {
        // A trip that no longer exists is ignored without a message.
        val trip = tripRepository.getTrip(tripId) ?: return
        if (!trip.isShared) {
            tripRepository.setTripShared(tripId, true)
            log.ui("trip_marked_shared", "tripId=$tripId reason=$reason")
        }
        if (_activeTrip.value?.id == tripId && _activeTrip.value?.isShared != true) {
            _activeTrip.value = tripRepository.getTrip(tripId)
        }
    }

    /** Lets the guide repository expect server audio for each upserted message that is not yet complete. */
    private fun trackIncompleteServerAudio(
        localTripId: Long,
        upserted: List<UpsertedServerMessage>,
    ) {
        for (row in upserted) {
            guideRepository.expectServerAudioIfIncomplete(
                localTripId,
                row.turnId,
                row.message.audio_complete,
                row.message.id,
                row.message.role,
                row.message.guide_type,
            )
        }
    }

    /** Marks the active trip as shared once more than one user is present. */
    private suspend fun markActiveTripSharedIfNeeded(reason: String) {
        val trip = _activeTrip.value ?: return
        if (trip.isShared) return
        // A count of one or less means no other user is present, so the trip stays unshared.
        if (presenceCount.value <= 1) return
        markTripShared(trip.id, reason)
    }

    fun joinWithCode(code: String, onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            try {
                val localTripId = tripSync.joinWithCode(code)
                selectTrip(localTripId, onComplete)
                showMessage(context.getString(R.string.msg_joined_tour))
            } catch (error: CancellationException) {
                throw error
            } catch (error: JoinRejectedException) {
                log.warn(AppLogger.Area.UI, "join_code_fail", error.failure.name)
                showMessage(joinFailureText(error.failure))
            } catch (error: Exception) {
                log.warn(AppLogger.Area.UI, "join_code_fail", error.message ?: "error")
                val failure = when (error) {
                    is ApiException -> JoinFailure.fromApiError(error.message)
                    else -> JoinFailure.Other
                }
                showMessage(joinFailureText(failure))
            }
        }
    }

    /** Joins with a pending deep-link invite code, if there is one. */
    fun consumePendingJoinInvite(onComplete: (() -> Unit)? = null) {
        // With no pending invite code, nothing is joined and onComplete is not called.
        val pending = joinInviteDeepLink.consume() ?: return
        joinWithCode(pending, onComplete)
    }

}
