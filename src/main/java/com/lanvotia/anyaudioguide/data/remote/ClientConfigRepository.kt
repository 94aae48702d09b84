/*
 * Holds server-driven client toggles as StateFlows that screens can observe, with plain getters
 * for one-off reads. Each apply method is the only writer for its flag. It ignores a value equal
 * to the current one, and otherwise stores it and logs a network entry tagged with the source.
 * refresh fetches v1/client-config for a signed-in user and passes five of the toggles through
 * those same apply methods with the source "ok". The two opt-in flags change only when their apply
 * methods are called directly, tagged "profile" by default.
 */
package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.audio.NaturalDelayPlanner
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.http.HttpStatusCode
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Server-driven client toggles, applied from push, profile or a `v1/client-config` refresh.
 */
@Singleton
class ClientConfigRepository @Inject constructor(
    private val auth: AuthRepository,
    private val http: AuthorizedHttp,
    private val log: AppLogger,
) {
    /**
     * Starts at 0 until a push, profile or refresh applies a level; applyNaturalDelays only ever
     * stores clamped values.
     */
    private val _naturalDelays = MutableStateFlow(0)

    /** Pause level for script label delays, clamped when applied. */
    val naturalDelays: StateFlow<Int> = _naturalDelays.asStateFlow()

    /**
     * Runs the stored value through the same clamp used on write, so readers get a level within
     * whatever range NaturalDelayPlanner.clamp enforces.
     */
    fun currentNaturalDelays(): Int = NaturalDelayPlanner.clamp(_naturalDelays.value)

    private val _simulateServerDown = MutableStateFlow(false)

    val simulateServerDown: StateFlow<Boolean> = _simulateServerDown.asStateFlow()

    val isSimulateServerDown: Boolean
        get() = _simulateServerDown.value

    private val _tourMapGoogleDefault = MutableStateFlow(true)

    /** Whether the tour map defaults to Google. */
    val tourMapGoogleDefault: StateFlow<Boolean> = _tourMapGoogleDefault.asStateFlow()

    private val _placesMultiBiasSearch = MutableStateFlow(false)

    val placesMultiBiasSearch: StateFlow<Boolean> = _placesMultiBiasSearch.asStateFlow()

    val isPlacesMultiBiasSearch: Boolean
        get() = _placesMultiBiasSearch.value

    /** When true, voice clips are retained. */
    private val _voiceClipRetain = MutableStateFlow(true)

    val voiceClipRetain: StateFlow<Boolean> = _voiceClipRetain.asStateFlow()

    val isVoiceClipRetain: Boolean
        get() = _voiceClipRetain.value

    /** Data usage consent flags; applied from the profile by default. */
    private val _productImprovementOptIn = MutableStateFlow(false)

    val productImprovementOptIn: StateFlow<Boolean> = _productImprovementOptIn.asStateFlow()

    val isProductImprovementOptIn: Boolean
        get() = _productImprovementOptIn.value

    private val _analyticsOptIn = MutableStateFlow(false)

    val analyticsOptIn: StateFlow<Boolean> = _analyticsOptIn.asStateFlow()

    val isAnalyticsOptIn: Boolean
        get() = _analyticsOptIn.value

    fun applyNaturalDelays(level: Int, source: String = "push") {
        val clamped = NaturalDelayPlanner.clamp(level)
        // The check compares the clamped value, so two raw levels that clamp to the same number
        // cause no update and no log line.
        if (_naturalDelays.value == clamped) return
        _naturalDelays.value = clamped
        // The tag becomes client_config_push, client_config_ok or whatever source the caller
        // passed, such as client_config_profile.
        log.network("client_config_$source", "natural_delays=$clamped")
    }

    fun applySimulateServerDown(enabled: Boolean, source: String = "push") {
        if (_simulateServerDown.value == enabled) return
        _simulateServerDown.value = enabled
        log.network("client_config_$source", "simulate_server_down=$enabled")
    }

    fun applyTourMapGoogleDefault(enabled: Boolean, source: String = "push") {
        if (_tourMapGoogleDefault.value == enabled) return
        _tourMapGoogleDefault.value = enabled
        log.network("client_config_$source", "tour_map_google_default=$enabled")
    }

    fun applyPlacesMultiBiasSearch(enabled: Boolean, source: String = "push") {
        if (_placesMultiBiasSearch.value == enabled) return
        _placesMultiBiasSearch.value = enabled
        log.network("client_config_$source", "places_multi_bias_search=$enabled")
    }

    fun applyVoiceClipRetain(enabled: Boolean, source: String = "push") {
        if (_voiceClipRetain.value == enabled) return
        _voiceClipRetain.value = enabled
        log.network("client_config_$source", "voice_clip_retain=$enabled")
    }

    fun applyProductImprovementOptIn(enabled: Boolean, source: String = "profile") {
        if (_productImprovementOptIn.value == enabled) return
        _productImprovementOptIn.value = enabled
        log.network("client_config_$source", "product_improvement_opt_in=$enabled")
    }

    fun applyAnalyticsOptIn(enabled: Boolean, source: String = "profile") {
        if (_analyticsOptIn.value == enabled) return
        _analyticsOptIn.value = enabled
        log.network("client_config_$source", "analytics_opt_in=$enabled")
    }

    suspend fun refresh() {
        // Signed-out users skip the request entirely, and every flag keeps its current value.
        if (!auth.signedInCached.value) return
        try {
            val response = http.get("${auth.apiRoot()}v1/client-config")
            // Any status other than 200, including other 2xx codes, is logged and leaves all flags
            // untouched.
            if (response.status != HttpStatusCode.OK) {
                log.warn(AppLogger.Area.NETWORK, "client_config_http", "status=${response.status.value}")
                return
            }
            // Decoding happens before any apply call, so a request or decode failure changes no
            // flag and is only logged below.
            val body = response.body<ClientConfigDto>()
            // Fields are applied one at a time, so collectors may see some toggles change before
            // others; unchanged values emit nothing.
            applyNaturalDelays(body.naturalDelays, "ok")
            applySimulateServerDown(body.simulateServerDown, "ok")
            applyTourMapGoogleDefault(body.tourMapGoogleDefault, "ok")
            applyPlacesMultiBiasSearch(body.placesMultiBiasSearch, "ok")
            applyVoiceClipRetain(body.voiceClipRetain, "ok")
        } catch (e: Exception) {
            // The log line uses the exception message, or "unknown" when there is none.
            log.warn(AppLogger.Area.NETWORK, "client_config_fail", e.message ?: "unknown")
        }
    }
}
