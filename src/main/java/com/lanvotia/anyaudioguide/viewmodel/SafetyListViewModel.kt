/*
 * Backs a safety screen that lists the user's blocked users and trip bans and lets them lift
 * either one. Blocked users come from the repository's flow. Trip bans are held in a local list
 * that refresh fills and unban trims. Each action raises a loading or busy flag, clears the error,
 * and on failure stores the exception's message or, if that is null, a localized fallback string.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.profile.UserSafetyRepository
import com.lanvotia.anyaudioguide.data.remote.TripBanRow
import com.lanvotia.anyaudioguide.data.remote.TripSync
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SafetyListViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val safety: UserSafetyRepository,
    private val tripSync: TripSync,
) : ViewModel() {

    /**
     * Sharing stops five seconds after the last collector leaves, so a short configuration change
     * keeps the upstream running; the list starts empty until the first emission.
     */
    val blockedUsers: StateFlow<List<UserSafetyRepository.BlockedUser>> =
        safety.blockedUsers.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList(),
        )

    private val _tripBans = MutableStateFlow<List<TripBanRow>>(emptyList())
    val tripBans: StateFlow<List<TripBanRow>> = _tripBans.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _actionBusy = MutableStateFlow(false)
    val actionBusy: StateFlow<Boolean> = _actionBusy.asStateFlow()

    /**
     * Loading starts as soon as the view model is created, so the screen needs no explicit first
     * call.
     */
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // Blocks are reloaded before bans, so if refreshBlocks throws, trip bans are not
                // fetched and keep their previous value.
                safety.refreshBlocks()
                _tripBans.value = tripSync.listTripBans()
            } catch (e: Exception) {
                _error.value = e.message ?: appContext.getString(R.string.safety_msg_could_not_load)
            } finally {
                _loading.value = false
            }
        }
    }

    fun unblock(userId: Long) {
        viewModelScope.launch {
            // One busy flag covers both unblock and unban.
            _actionBusy.value = true
            _error.value = null
            try {
                safety.unblockUser(userId)
            } catch (e: Exception) {
                _error.value = e.message ?: appContext.getString(R.string.safety_msg_unblock_failed)
            } finally {
                _actionBusy.value = false
            }
        }
    }

    fun unban(serverTripId: Long, userId: Long) {
        viewModelScope.launch {
            _actionBusy.value = true
            _error.value = null
            try {
                tripSync.unbanMember(serverTripId, userId)
                // Drop the lifted ban locally instead of reloading the list
                _tripBans.value = _tripBans.value.filterNot {
                    it.tripId == serverTripId && it.userId == userId
                }
            } catch (e: Exception) {
                _error.value = e.message ?: appContext.getString(R.string.safety_msg_unban_failed)
            } finally {
                _actionBusy.value = false
            }
        }
    }
}
