/*
 * Wraps the profile, allowance and billing endpoints of the authorized HTTP client in suspend
 * functions. Failed responses become ApiException, except in the two suggestion lookups, which
 * return empty lists instead. Every call that returns the user's profile goes through rememberMe.
 * That step stores the profile in cachedMe, applies its two opt-in flags to the client
 * configuration and emits profileChanged, plus avatarChanged when the avatar was uploaded or
 * removed. Allowance data is not cached; consumeAetherInAppGate records in private shared
 * preferences which alert gates were already handed out per period, and clearAetherInAppGates
 * wipes that record.
 */
package com.lanvotia.anyaudioguide.data.profile

import android.content.Context
import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.AuthRepository
import com.lanvotia.anyaudioguide.data.remote.ApiException
import com.lanvotia.anyaudioguide.data.remote.AuthorizedHttp
import com.lanvotia.anyaudioguide.data.remote.ClientConfigRepository
import com.lanvotia.anyaudioguide.logging.AppLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val AETHER_GATES_PREFS = "aether_in_app_gates"

@Singleton
class ProfileRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authorizedHttp: AuthorizedHttp,
    private val auth: AuthRepository,
    private val json: Json,
    private val clientConfig: ClientConfigRepository,
    private val log: AppLogger,
) {
    /**
     * Holds the last profile returned by a successful profile call; it is null until the first
     * one, and nothing here resets it.
     */
    private val _cachedMe = MutableStateFlow<MeDto?>(null)
    val cachedMe: StateFlow<MeDto?> = _cachedMe.asStateFlow()

    /**
     * With no replay and one extra buffer slot, tryEmit never suspends, but events sent while no
     * collector is active are lost, and an event is dropped while a slow collector still holds the
     * previous one.
     */
    private val _avatarChanged = MutableSharedFlow<MeDto>(extraBufferCapacity = 1)
    val avatarChanged: SharedFlow<MeDto> = _avatarChanged.asSharedFlow()

    /**
     * Buffered like avatarChanged, but emitted on every successful profile response, avatar
     * changes included.
     */
    private val _profileChanged = MutableSharedFlow<MeDto>(extraBufferCapacity = 1)
    val profileChanged: SharedFlow<MeDto> = _profileChanged.asSharedFlow()

    /**
     * The cache is updated before emitting, so a collector reading cachedMe already sees the new
     * profile; the argument is returned so callers can return it directly.
     */
    private fun rememberMe(me: MeDto, avatarChanged: Boolean = false): MeDto {
        _cachedMe.value = me
        clientConfig.applyProductImprovementOptIn(me.product_improvement_opt_in, "me")
        clientConfig.applyAnalyticsOptIn(me.analytics_opt_in, "me")
        _profileChanged.tryEmit(me)
        if (avatarChanged) _avatarChanged.tryEmit(me)
        return me
    }

    fun absoluteUrl(pathOrUrl: String?): String? {
        if (pathOrUrl.isNullOrBlank()) return null
        if (pathOrUrl.startsWith("http")) return pathOrUrl
        val root = auth.apiRoot().trimEnd('/')
        val path = if (pathOrUrl.startsWith("/")) pathOrUrl else "/$pathOrUrl"
        return "$root$path"
    }

    /**
     * Appends avatar_public_id as a v parameter so the URL changes when that id changes, e.g.
     * "/a.jpg" with id "x7" gives root + "/a.jpg?v=x7", while a URL that already has a query gets
     * "&v=x7". A blank id leaves the URL bare.
     */
    fun absoluteAvatarUrl(me: MeDto): String? {
        val base = absoluteUrl(me.avatar_url) ?: return null
        val versionTag = me.avatar_public_id?.takeIf { it.isNotBlank() }
        return when {
            versionTag == null -> base
            base.contains('?') -> "$base&v=$versionTag"
            else -> "$base?v=$versionTag"
        }
    }

    /**
     * On success the body is decoded as MeDto and cached; otherwise the error body is read to
     * build the ApiException.
     */
    suspend fun fetchMe(): MeDto {
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/me")
        if (resp.status.isSuccess()) return rememberMe(resp.body<MeDto>(), avatarChanged = false)
        val step = context.getString(R.string.api_step_profile)
        throw apiError(step, resp.status.value, resp.bodyAsText())
    }

    suspend fun patchMe(patch: PatchMeRequest): MeDto {
        val resp = authorizedHttp.patch("${auth.apiRoot()}v1/me") {
            setBody(
                TextContent(
                    json.encodeToString(patch),
                    ContentType.Application.Json,
                )
            )
        }
        if (resp.status.isSuccess()) return rememberMe(resp.body<MeDto>(), avatarChanged = false)
        val step = context.getString(R.string.api_step_save_profile)
        throw apiError(step, resp.status.value, resp.bodyAsText())
    }

    /**
     * Sends the bytes as a multipart part named file, always labelled image/jpeg whatever the
     * filename says.
     */
    suspend fun uploadAvatar(bytes: ByteArray, filename: String = "avatar.jpg"): MeDto {
        val form = formData {
            append(
                "file",
                bytes,
                Headers.build {
                    append(HttpHeaders.ContentType, "image/jpeg")
                    append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                },
            )
        }
        val resp = authorizedHttp.post("${auth.apiRoot()}v1/me/avatar", true) {
            setBody(MultiPartFormDataContent(form))
        }
        // Passing avatarChanged = true here and in deleteAvatar notifies avatarChanged
        // subscribers, which fetchMe and patchMe do not.
        if (resp.status.isSuccess()) {
            log.network("profile_avatar_ok", "bytes=${bytes.size}")
            return rememberMe(resp.body<MeDto>(), avatarChanged = true)
        }
        val step = context.getString(R.string.api_step_upload_avatar)
        throw apiError(step, resp.status.value, resp.bodyAsText())
    }

    /**
     * Any exception, a non-success status or a zero-length download yields null rather than an
     * error.
     */
    suspend fun downloadAvatarSource(url: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val resp = authorizedHttp.get(url)
            if (!resp.status.isSuccess()) return@withContext null
            // Every call writes the same cache file, overwriting the previous download.
            val dir = File(context.cacheDir, "avatar_edit").also { it.mkdirs() }
            val file = File(dir, "avatar_source.jpg")
            resp.bodyAsChannel().toInputStream().use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            file.takeIf { it.length() > 0L }
        }.getOrNull()
    }

    suspend fun deleteAvatar(): MeDto {
        val resp = authorizedHttp.delete("${auth.apiRoot()}v1/me/avatar")
        if (resp.status.isSuccess()) return rememberMe(resp.body<MeDto>(), avatarChanged = true)
        val step = context.getString(R.string.api_step_remove_avatar)
        throw apiError(step, resp.status.value, resp.bodyAsText())
    }

    /**
     * Unlike suggestCities, an empty or one-character query is still sent; a non-success status
     * gives an empty list rather than an error.
     */
    suspend fun suggestInterests(query: String, limit: Int = 12): List<String> {
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/me/interests/suggest") {
            parameter("q", query.trim())
            parameter("limit", limit)
        }
        if (!resp.status.isSuccess()) return emptyList()
        return resp.body<InterestSuggestResponse>().suggestions
    }

    suspend fun suggestCities(query: String, limit: Int = 8): List<CitySuggestionDto> {
        val q = query.trim()
        // Queries shorter than two characters after trimming, such as " a ", return empty without
        // any request.
        if (q.length < 2) return emptyList()
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/me/cities/suggest") {
            parameter("q", q)
            parameter("limit", limit)
        }
        if (!resp.status.isSuccess()) return emptyList()
        return resp.body<CitySuggestResponse>().results
    }

    @Serializable private data class ErrorBody(val error: String = "error")

    /**
     * The result is returned as is, neither cached nor emitted, so gate handling depends on the
     * caller passing it to consumeAetherInAppGate.
     */
    suspend fun fetchAllowance(): AllowanceDto {
        val resp = authorizedHttp.get("${auth.apiRoot()}v1/me/allowance")
        if (resp.status.isSuccess()) return resp.body<AllowanceDto>()
        val step = context.getString(R.string.api_step_profile)
        throw apiError(step, resp.status.value, resp.bodyAsText())
    }

    /**
     * Returns normally only on a success status; when omitted, orderId is sent as an empty string.
     */
    suspend fun purchaseAetherPack(
        productId: String,
        purchaseToken: String,
        orderId: String = "",
    ) {
        val resp = authorizedHttp.post("${auth.apiRoot()}v1/billing/aether-pack") {
            setBody(
                TextContent(
                    json.encodeToString(
                        AetherPackRequest(
                            productId,
                            purchaseToken,
                            orderId,
                        )
                    ),
                    ContentType.Application.Json,
                )
            )
        }
        if (resp.status.isSuccess()) return
        val step = context.getString(R.string.api_step_billing_verify)
        throw apiError(step, resp.status.value, resp.bodyAsText())
    }

    /**
     * Removing every stored key lets each gate be returned again, even for periods already seen.
     */
    fun clearAetherInAppGates() {
        context.getSharedPreferences("aether_in_app_gates", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /** Returns a gate key (purchased_start, 50, 75, …, lock) at most once per period. */
    fun consumeAetherInAppGate(dto: AllowanceDto): String? {
        val period = dto.period_start.trim()
        // A blank period_start disables gating entirely, and nothing is recorded.
        if (period.isBlank()) return null
        val prefs = context.getSharedPreferences("aether_in_app_gates", Context.MODE_PRIVATE)
        // Gates are checked in this fixed order, and only the first one that fired and is not yet
        // recorded is returned, stored under "period:gate". E.g. alert_gates ["50","75"] for
        // period "P": the first call returns "50", the next "75", then null. "lock" also fires
        // whenever locked is true, even if absent from alert_gates.
        val gates = listOf("purchased_start", "50", "75", "90", "99", "lock")
        for (gate in gates) {
            val fired = dto.alert_gates.contains(gate) || (gate == "lock" && dto.locked)
            if (!fired) continue
            val key = "$period:$gate"
            if (prefs.getBoolean(key, false)) continue
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so the next call already skips this gate.
            prefs.edit().putBoolean(key, true).apply()
            return gate
        }
        return null
    }

    /**
     * The server's error field is used when the body parses as ErrorBody, and "{}" yields the
     * default "error". Any parse failure falls back to the localized step message built from step
     * and status code.
     */
    private suspend fun apiError(step: String, status: Int, bodyText: String): ApiException {
        val msg = runCatching { json.decodeFromString<ErrorBody>(bodyText).error }
            .getOrElse { context.getString(R.string.api_step_failed, step, status) }
        return ApiException(status, msg)
    }
}
