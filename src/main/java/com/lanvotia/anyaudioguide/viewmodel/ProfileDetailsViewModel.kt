/*
 * Holds the editable state of a profile details screen and keeps it in step with the server
 * profile from ProfileRepository. Loads go through refresh, whose result applyMe turns into a
 * fresh ProfileDetailsState carrying an original snapshot; edit methods then change the state, and
 * save sends it back with patchMe. Profiles published on profileChanged, or fetched after a photo
 * change, replace the state only when there are no unsaved edits; otherwise only the avatar
 * changes. City and interest lookups are debounced through their own flows and cancellable jobs,
 * and one-shot texts go out on message.
 */
package com.lanvotia.anyaudioguide.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.profile.MeDto
import com.lanvotia.anyaudioguide.data.profile.PatchMeRequest
import com.lanvotia.anyaudioguide.data.profile.ProfileRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.ui.profile.CitySuggestion
import com.lanvotia.anyaudioguide.ui.profile.ProfileDetailsSnapshot
import com.lanvotia.anyaudioguide.ui.profile.ProfileDetailsState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ProfileDetailsViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Holds the edited fields along with the original snapshot set by applyMe, which isDirty and
     * save rely on.
     */
    private val _state = MutableStateFlow(ProfileDetailsState())
    val state: StateFlow<ProfileDetailsState> = _state.asStateFlow()

    /**
     * Stays null until the first fetch, then is refreshed on each fetch in refresh and
     * refreshAfterPhoto.
     */
    private val _bearerToken = MutableStateFlow<String?>(null)
    val bearerToken: StateFlow<String?> = _bearerToken.asStateFlow()

    /**
     * A one-shot text for the screen that stays set until clearMessage sets it back to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _cityQuery = MutableStateFlow("")
    val cityQuery: StateFlow<String> = _cityQuery.asStateFlow()

    private val _cityResults = MutableStateFlow<List<CitySuggestion>>(emptyList())
    val cityResults: StateFlow<List<CitySuggestion>> = _cityResults.asStateFlow()

    private val _citySearching = MutableStateFlow(false)
    val citySearching: StateFlow<Boolean> = _citySearching.asStateFlow()

    private val _interestSuggestions = MutableStateFlow<List<String>>(emptyList())
    val interestSuggestions: StateFlow<List<String>> = _interestSuggestions.asStateFlow()

    /**
     * Each new query cancels the pending job, so only the latest query's results are written.
     */
    private var citySearchJob: Job? = null
    private var interestSuggestJob: Job? = null

    init {
        // Starts the first load before the collector below subscribes; that collector lives as
        // long as viewModelScope.
        refresh()
        // Keep in sync with profile changes published by the repository
        viewModelScope.launch {
            profileRepository.profileChanged.collect { me ->
                refreshAfterPhotoFromMe(me)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                // The token is stored before fetchMe runs, so it is updated even when fetchMe then
                // fails; a failure in either call ends up in onFailure.
                _bearerToken.value = authRepository.bearerAccessToken()
                profileRepository.fetchMe()
            }
                .onSuccess { applyMe(it, resetOriginal = true) }
                .onFailure { e ->
                    _state.update {
                        // The error text comes from the exception's message, or from a string
                        // resource when the message is null.
                        it.copy(
                            loading = false,
                            error = (e as? ApiException)?.message
                                ?: e.message
                                ?: appContext.getString(R.string.profile_msg_could_not_load),
                        )
                    }
                }
        }
    }

    fun onNameChange(value: String) = _state.update { it.copy(displayName = value) }

    fun onAboutChange(value: String) {
        // Input longer than 160 characters is dropped as a whole, so a 161-character paste leaves
        // the old text unchanged.
        if (value.length <= 160) _state.update { it.copy(about = value) }
    }

    fun refreshAfterPhoto() {
        viewModelScope.launch {
            // Failures are swallowed here, so the screen keeps its current state and shows no
            // error.
            runCatching {
                _bearerToken.value = authRepository.bearerAccessToken()
                profileRepository.fetchMe()
            }.onSuccess { refreshAfterPhotoFromMe(it) }
        }
    }

    /** Re-apply server profile without clobbering unsaved text/city edits. */
    private fun refreshAfterPhotoFromMe(me: MeDto) {
        // Unsaved edits are kept, and only the avatar takes the new server value.
        if (_state.value.isDirty()) {
            _state.update { it.copy(avatarUrl = profileRepository.absoluteAvatarUrl(me)) }
        } else {
            applyMe(me, resetOriginal = true)
        }
    }

    fun addInterest(raw: String) {
        // Example: "  ,hiking, " trims to ",hiking,", then loses its commas, giving "hiking".
        val tag = raw.trim().trim(',').trim()
        if (tag.isBlank()) return
        if (tag.length > 40) {
            _message.value = appContext.getString(R.string.msg_interest_too_long)
            return
        }
        // Adding does nothing and sends no message when there are already 8 tags or when a tag
        // matches ignoring case.
        _state.update { st ->
            if (st.interests.size >= 8) st
            else if (st.interests.any { it.equals(tag, ignoreCase = true) }) st
            else st.copy(interests = st.interests + tag)
        }
    }

    fun removeInterest(tag: String) {
        // Matching is exact and case-sensitive, and every entry equal to the tag is removed.
        _state.update { st -> st.copy(interests = st.interests.filter { it != tag }) }
    }

    fun openCityPicker() {
        _cityQuery.value = ""
        _cityResults.value = emptyList()
    }

    fun onCityQueryChange(query: String) {
        _cityQuery.value = query
        citySearchJob?.cancel()
        // Queries shorter than 2 characters after trimming clear the results and stop the spinner,
        // and the earlier cancel keeps a stale job from filling them again.
        if (query.trim().length < 2) {
            _cityResults.value = emptyList()
            _citySearching.value = false
            return
        }
        citySearchJob = viewModelScope.launch {
            _citySearching.value = true
            // This debounce means a keystroke within 250 ms cancels the job before the repository
            // is called.
            delay(250)
            val results = profileRepository.suggestCities(query)
            _cityResults.value = results.map { CitySuggestion.from(it) }
            _citySearching.value = false
        }
    }

    fun selectCity(city: CitySuggestion) {
        _state.update {
            it.copy(
                homePlaceId = city.placeId,
                homeLabel = city.label,
                homeLat = city.latitude,
                homeLon = city.longitude,
            )
        }
        // Clearing the query and results resets the picker once a city is chosen.
        _cityQuery.value = ""
        _cityResults.value = emptyList()
    }

    fun clearHomeCity() {
        // With a null place id and an empty label, save sees clearCity as true and asks the server
        // to clear the home.
        _state.update {
            it.copy(
                homePlaceId = null,
                homeLabel = "",
                homeLat = null,
                homeLon = null,
            )
        }
    }

    fun loadInterestSuggestions(query: String) {
        interestSuggestJob?.cancel()
        val q = query.trim()
        if (q.length < 2) {
            _interestSuggestions.value = emptyList()
            return
        }
        interestSuggestJob = viewModelScope.launch {
            delay(250)
            // Suggestions are only replaced once this job finishes, so a cancelled job leaves the
            // old list.
            _interestSuggestions.value = profileRepository.suggestInterests(q)
        }
    }

    fun save(onSaved: (() -> Unit)? = null) {
        val st = _state.value
        // Returns early when there is nothing to save or a save is already running.
        if (!st.isDirty() || st.saving) return
        if (!st.isValid()) {
            // Shows the state's own validation message when it has one, and a generic one
            // otherwise.
            _message.value = st.validationSummaryRes?.let { appContext.getString(it) }
                ?: appContext.getString(R.string.profile_validation_check_fields)
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(saving = true) }
            // True only when both the place id and the label are blank, for example after
            // clearHomeCity.
            val clearCity = st.homePlaceId.isNullOrBlank() && st.homeLabel.isBlank()
            // The request is built from the snapshot taken before launch, so edits made during the
            // save are not sent, and applyMe then overwrites them on success.
            runCatching {
                profileRepository.patchMe(
                    PatchMeRequest(
                        display_name = st.displayName.trim(),
                        about = st.about.trim(),
                        home_label = st.homeLabel.ifBlank { null },
                        home_place_id = st.homePlaceId,
                        home_lat = st.homeLat,
                        home_lon = st.homeLon,
                        clear_home = clearCity,
                        interests = st.interests,
                    ),
                )
            }
                .onSuccess { me ->
                    authRepository.updateDisplayName(me.display_name)
                    // Makes the server's reply the new baseline, which also sets saving back to
                    // false.
                    applyMe(me, resetOriginal = true)
                    _message.value = appContext.getString(R.string.msg_profile_saved)
                    // Runs only after a successful save.
                    onSaved?.invoke()
                }
                .onFailure { e ->
                    _state.update { it.copy(saving = false) }
                    // Save errors go to the separate message flow. Load errors from refresh are
                    // stored in state.error instead.
                    _message.value = (e as? ApiException)?.message
                        ?: e.message
                        ?: appContext.getString(R.string.msg_save_failed)
                }
        }
    }

    /** Applies a profile loaded elsewhere and makes it the new saved baseline. */
    fun applyRemoteMe(me: MeDto) {
        // Any unsaved edits in the current state are lost.
        applyMe(me, resetOriginal = true)
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Builds a snapshot from the server profile and replaces the whole state with it; the calls in
     * this class pass true for resetOriginal.
     */
    private fun applyMe(me: MeDto, resetOriginal: Boolean) {
        val snap = ProfileDetailsSnapshot(
            displayName = me.display_name,
            about = me.about,
            homePlaceId = me.home_place_id,
            homeLabel = me.home_label,
            homeLat = me.home_lat,
            homeLon = me.home_lon,
            interests = me.interests,
        )
        // With resetOriginal false, any existing baseline is kept and the new snapshot is used
        // only when there is none.
        val original = if (resetOriginal) snap else _state.value.original ?: snap
        // Replaces the whole state rather than copying it, so unsaved edits are dropped and the
        // loading, saving and error fields are all reset.
        _state.value = ProfileDetailsState(
            displayName = me.display_name,
            about = me.about,
            homePlaceId = me.home_place_id,
            homeLabel = me.home_label,
            homeLat = me.home_lat,
            homeLon = me.home_lon,
            avatarUrl = profileRepository.absoluteAvatarUrl(me),
            interests = me.interests,
            email = me.email,
            original = original,
            loading = false,
            saving = false,
            error = null,
        )
    }
}
