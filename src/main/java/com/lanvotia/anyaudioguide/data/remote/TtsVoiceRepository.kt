/*
 * Holds the selectable guide TTS voices as a state flow and also reads and saves the user's voice
 * preference. The list starts as the built-in catalog. loadCached can replace it from per-language
 * JSON in app settings. refresh fetches it from the API, publishes a non-empty result and writes
 * it back to that same per-language cache. Server and cached entries both pass through a toOption
 * mapper, which trims fields, drops entries lacking an id or label, and borrows provider and blurb
 * resource from the built-in catalog by case-insensitive id. fetchEffective and save use the voice
 * preference endpoint and never touch the flow.
 */
package com.lanvotia.anyaudioguide.data.remote

import com.lanvotia.anyaudioguide.audio.TtsVoiceCatalog
import com.lanvotia.anyaudioguide.audio.TtsVoiceOption
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import io.ktor.client.call.body
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLQueryComponent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Singleton
class TtsVoiceRepository @Inject constructor(
    private val auth: AuthRepository,
    private val http: AuthorizedHttp,
    private val appSettings: AppSettingsRepository,
    private val json: Json,
    private val log: AppLogger,
) {

    /**
     * Seeded with the built-in catalog so collectors have voices before any load or refresh;
     * afterwards it holds whichever source last yielded a non-empty list.
     */
    private val _voices = MutableStateFlow(TtsVoiceCatalog.ALL)
    val voices: StateFlow<List<TtsVoiceOption>> = _voices.asStateFlow()

    /** Restores the last-known catalog for this guide language. Returns false if nothing usable is cached. */
    suspend fun loadCached(language: String): Boolean {
        val raw = appSettings.getVoiceCatalogJson(language) ?: return false
        // Malformed JSON decodes to an empty list, so a corrupt cache returns false like a missing
        // one instead of throwing.
        val cached = runCatching {
            json.decodeFromString(ListSerializer(CachedTtsVoice.serializer()), raw)
        }.getOrDefault(emptyList())
        val options = cached.mapNotNull { it.toOption() }
        // A cache that parses but whose entries all lack an id or label is also unusable, and the
        // current list is left as it was.
        if (options.isEmpty()) return false
        _voices.value = options
        return true
    }

    /**
     * Fetches the catalog for this guide language from the API and persists it.
     * Falls back to the built-in catalog when signed out.
     */
    suspend fun refresh(language: String) {
        // Being signed out resets the list to the built-in catalog, even if a cached list was
        // loaded earlier.
        if (!auth.signedInCached.value) {
            _voices.value = TtsVoiceCatalog.ALL
            return
        }
        try {
            // The language is trimmed, then URL-encoded as a query value, so " en " is sent as
            // "en".
            val res = http.get(auth.apiRoot() + "v1/voices?language=${language.trim().encodeURLQueryComponent()}")
            // On a non-OK status both the published list and the stored cache stay unchanged.
            if (res.status != HttpStatusCode.OK) {
                log.warn(AppLogger.Area.NETWORK, "tts_voices_http", "status=${res.status.value}")
                return
            }
            val body = res.body<TtsVoicesResponse>()
            val fromApi = body.voices.mapNotNull { it.toOption() }
            // An empty or fully invalid response neither clears the flow nor overwrites the cache.
            if (fromApi.isEmpty()) return

            if (fromApi != _voices.value) {
                _voices.value = fromApi
            }
            // The cache stores already-normalized options, and blurbRes is not stored; loadCached
            // re-derives blurbRes from the catalog.
            val cached = fromApi.map {
                CachedTtsVoice(
                    id = it.id,
                    label = it.label,
                    blurb = it.blurb,
                    provider = it.provider,
                    model = it.model,
                    languages = it.languages,
                    previewOnly = it.previewOnly,
                    recommended = it.recommended,
                )
            }
            appSettings.setVoiceCatalogJson(
                language,
                json.encodeToString(ListSerializer(CachedTtsVoice.serializer()), cached),
            )
        } catch (e: Exception) {
            // Failures from the request, decoding or the cache write all end here. If the write
            // fails after the flow was updated, the new list stays published but unsaved.
            log.warn(AppLogger.Area.NETWORK, "tts_voices_fail", e.message ?: "unknown")
        }
    }

    /**
     * Looks first for an exact id match in the current list, then for a case-insensitive match in
     * the built-in catalog. An id that differs only in case from a catalog entry is therefore
     * found only through the fallback.
     */
    fun option(id: String): TtsVoiceOption? =
        _voices.value.find { it.id == id } ?: TtsVoiceCatalog.ALL.find { it.id.equals(id, ignoreCase = true) }

    /** Per-guide TTS voice resolution. Null when signed out or on failure. */
    suspend fun fetchEffective(): Map<String, String?>? {
        if (!auth.signedInCached.value) return null
        // Use the voice map handed over with the session, if any.
        auth.consumeSessionVoice()?.let { return it }
        return try {
            val res = http.get(auth.apiRoot() + "v1/me/voice")
            if (res.status != HttpStatusCode.OK) {
                log.warn(AppLogger.Area.NETWORK, "tts_voice_pref_http", "status=${res.status.value}")
                null
            } else {
                // The effective map is passed through as decoded, so it may itself be null.
                res.body<VoicePreferenceResponse>().effective
            }
        } catch (e: Exception) {
            log.warn(AppLogger.Area.NETWORK, "tts_voice_pref_fail", e.message ?: "unknown")
            null
        }
    }

    /** Save the guide TTS voice preference for this language. */
    suspend fun save(language: String, voiceId: String): SavedVoice {
        // Unlike refresh and fetchEffective, this call is not gated on sign-in, and a failing
        // request propagates to the caller.
        val res = http.put(auth.apiRoot() + "v1/me/voice") {
            setBody(
                TextContent(
                    json.encodeToString(SaveVoiceRequest.serializer(), SaveVoiceRequest(language = language, voiceId = voiceId)),
                    ContentType.Application.Json,
                )
            )
        }
        if (res.status == HttpStatusCode.OK) {
            val w = res.body<SavedVoice>()
            // A blank voiceId in the response is replaced by the id that was requested.
            return w.copy(voiceId = w.voiceId.ifBlank { voiceId })
        }
        // If the error body fails to parse or its message is blank, the generic message below is
        // used.
        val msg = runCatching { res.body<VoiceErrorBody>().error?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
        // Any 5xx status is retryable and only 400 is an invalid request, so a 404 is neither.
        throw ApiException(
            statusCode = res.status.value,
            message = msg ?: "Could not save the guide voice",
            retryable = res.status.value >= 500,
            invalidRequest = res.status.value == 400,
        )
    }

    /**
     * Provider falls back in order: the non-blank value sent, then the matching catalog entry's
     * provider, then "openai". Languages and the flags pass through unchanged.
     */
    private fun TtsVoiceDto.toOption(): TtsVoiceOption? {
        val voiceId = id.trim()
        val voiceLabel = label.trim()
        if (voiceId.isEmpty() || voiceLabel.isEmpty()) return null
        val fromCatalog = TtsVoiceCatalog.ALL.find { it.id.equals(voiceId, ignoreCase = true) }
        return TtsVoiceOption(
            id = voiceId,
            label = voiceLabel,
            blurb = blurb?.trim()?.takeIf { it.isNotEmpty() },
            provider = provider?.trim()?.takeIf { it.isNotEmpty() } ?: fromCatalog?.provider ?: "openai",
            model = model?.trim()?.takeIf { it.isNotEmpty() },
            languages = languages,
            previewOnly = previewOnly,
            recommended = recommended,
            blurbRes = fromCatalog?.blurbRes,
        )
    }

    /**
     * Mirrors the DTO mapper field for field, so cached and freshly fetched entries normalize to
     * identical options.
     */
    private fun CachedTtsVoice.toOption(): TtsVoiceOption? {
        val voiceId = id.trim()
        val voiceLabel = label.trim()
        if (voiceId.isEmpty() || voiceLabel.isEmpty()) return null
        val fromCatalog = TtsVoiceCatalog.ALL.find { it.id.equals(voiceId, ignoreCase = true) }
        return TtsVoiceOption(
            id = voiceId,
            label = voiceLabel,
            blurb = blurb?.trim()?.takeIf { it.isNotEmpty() },
            provider = provider?.trim()?.takeIf { it.isNotEmpty() } ?: fromCatalog?.provider ?: "openai",
            model = model?.trim()?.takeIf { it.isNotEmpty() },
            languages = languages,
            previewOnly = previewOnly,
            recommended = recommended,
            blurbRes = fromCatalog?.blurbRes,
        )
    }
}
