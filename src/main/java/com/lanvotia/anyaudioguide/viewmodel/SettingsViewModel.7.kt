package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.realtime.TourPlaybackSync
import com.lanvotia.anyaudioguide.data.remote.TripSync
import com.lanvotia.anyaudioguide.data.repository.TripRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import com.lanvotia.anyaudioguide.ui.components.ShareInviteContent
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val tripRepository: TripRepository,
    private val tripSync: TripSync,
    private val tourPlaybackSync: TourPlaybackSync,
    internal val log: AppLogger
) : ViewModel() {

    /**
     * Holds the latest user-facing message; null means none, and each action overwrites it.
     */
    private val _message = MutableStateFlow<String?>(null)

    fun setShowStopAdvanceBar(show: Boolean) {
        viewModelScope.launch {
            val trip = tripRepository.getActiveTrip()
                ?: run {
                    _message.value = appContext.getString(R.string.msg_open_tour_first)
                    return@launch
                }
            try {
                tripSync.setShowStopAdvanceBar(trip.id, show)
                _message.value = appContext.getString(
                    if (show) R.string.msg_stops_bar_on else R.string.msg_stops_bar_off
                )
                refreshTourSharing()
            } catch (e: Exception) {
                // The exception's own message wins; the string resource is used only when it is
                // null.
                _message.value = e.message ?: appContext.getString(R.string.msg_could_not_update_stops_bar)
                // refreshTourSharing runs on the failure path as well as on success.
                refreshTourSharing()
            }
        }
    }

    fun setTourSharingEnabled(enabled: Boolean) {
        viewModelScope.launch {
            val trip = tripRepository.getActiveTrip()
                ?: run {
                    _message.value = appContext.getString(R.string.msg_open_tour_first)
                    return@launch
                }
            // The role check ignores case, so "Owner" also passes; non-owners stop before any
            // server call.
            if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
                _message.value = appContext.getString(R.string.msg_only_host_sharing)
                return@launch
            }
            try {
                if (enabled) {
                    tripRepository.setTripShared(trip.id, true)
                    _message.value = appContext.getString(R.string.msg_sharing_on)
                    refreshTourSharing()
                } else {
                    // The server stops sharing first; if it throws, the later steps are skipped
                    // and the trip stays marked shared locally.
                    tripSync.stopSharing(trip.id)
                    tourPlaybackSync.setInsyncEnabled(false, sendServer = true)
                    tourPlaybackSync.clearGuestsAfterStopSharing()
                    // The local flag is cleared last, only after the server and playback-sync
                    // steps have all succeeded.
                    tripRepository.setTripShared(trip.id, false)
                    log.ui("settings_tour_sharing_off", "tripId=${trip.id}")
                    _message.value = appContext.getString(R.string.msg_sharing_off)
                    refreshTourSharing()
                }
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_could_not_update_sharing)
                refreshTourSharing()
            }
        }
    }

    fun shareInvite(onReady: (ShareInviteContent) -> Unit) {
        viewModelScope.launch {
            val trip = tripRepository.getActiveTrip()
                ?: run {
                    _message.value = appContext.getString(R.string.msg_open_tour_to_share)
                    return@launch
                }
            if (!trip.membershipRole.equals("owner", ignoreCase = true)) {
                _message.value = appContext.getString(R.string.msg_only_owner_invite)
                return@launch
            }
            try {
                val invite = tripSync.createInvite(trip.id)
                tripRepository.setTripShared(trip.id, true)
                refreshTourSharing()

                // A null or blank share_url falls back to a link built from the invite code.
                val shareUrl = invite.share_url?.takeIf { it.isNotBlank() }
                    ?: "https://invites.example/join/${invite.code}"
                // A null or blank share_text falls back to the localized text wrapping shareUrl.
                val shareText = invite.share_text?.takeIf { it.isNotBlank() }
                    ?: appContext.getString(R.string.msg_share_invite_text, shareUrl)

                // onReady is called only when the invite was created; failures surface through
                // _message instead.
                onReady(ShareInviteContent(url = shareUrl, text = shareText))
            } catch (e: Exception) {
                _message.value = e.message ?: appContext.getString(R.string.msg_could_not_create_invite)
            }
        }
    }
}
