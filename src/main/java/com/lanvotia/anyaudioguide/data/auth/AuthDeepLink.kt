package com.lanvotia.anyaudioguide.data.auth

import android.net.Uri
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Turns auth deep links into one-shot state:
//
//  1. Apple-callback bridge. /auth/apple carries the id_token/state (in the
//     fragment, or as query parameters); offerFromUri parses them and completes
//     the pending awaitAppleCallback.
//  2. One-shot handle stash. A link's raw token is stashed behind an opaque
//     handle emitted as a Pending*Handle StateFlow. peek() reads the token
//     without releasing it; resolve() releases it.
//  3. Verified-email nudge. /auth/verified carries no token and raises a
//     one-shot flag.
//
// Everything is held in memory only.
@Singleton
class AuthDeepLink @Inject constructor() {

    data class AppleCallback(
        val idToken: String,
        val state: String
    )

    private val tokensByHandle = ConcurrentHashMap<String, String>()

    private val _pendingVerifyHandle = MutableStateFlow<String?>(null)
    val pendingVerifyHandle: StateFlow<String?> = _pendingVerifyHandle.asStateFlow()

    private val _pendingResetHandle = MutableStateFlow<String?>(null)
    val pendingResetHandle: StateFlow<String?> = _pendingResetHandle.asStateFlow()

    private val _pendingConfirmEmailHandle = MutableStateFlow<String?>(null)
    val pendingConfirmEmailHandle: StateFlow<String?> = _pendingConfirmEmailHandle.asStateFlow()

    // The deferred tells "no Apple flow in flight" (none, or no longer active)
    // apart from "a waiter is parked". A callback landing before any waiter
    // exists parks in `pendingApple` so the eventual waiter still finds it.
    @Volatile private var appleWait: CompletableDeferred<AppleCallback?>? = null
    @Volatile private var pendingApple: AppleCallback? = null

    private fun takePendingApple(): AppleCallback? {
        val v = pendingApple
        pendingApple = null
        return v
    }

    // Arm a fresh wait, dropping any leftover callback and cancelling any prior
    // deferred.
    fun clearAppleWait() {
        pendingApple = null
        appleWait?.cancel()
        appleWait = CompletableDeferred()
    }

    // Like clearAppleWait, but a callback already parked in pendingApple is kept.
    fun rearmAppleWait() {
        appleWait?.cancel()
        appleWait = CompletableDeferred()
    }

    // True only while an armed wait is still active.
    fun hasActiveAppleWait(): Boolean = appleWait?.isActive == true

    // Wakes an active waiter with null.
    fun cancelAppleWait() {
        appleWait?.let { if (it.isActive) it.complete(null) }
    }

    // Returns a parked callback at once, otherwise waits on the current deferred
    // (creating one if none is armed).
    suspend fun awaitAppleCallback(): AppleCallback? {
        takePendingApple()?.let { return it }
        val wait = appleWait ?: CompletableDeferred<AppleCallback?>().also { appleWait = it }
        val direct = wait.await()
        // A null completion still picks up a callback parked in the meantime.
        return direct ?: takePendingApple()
    }

    fun offerFromUri(uri: Uri?) {
        uri ?: return
        val scheme = (uri.scheme ?: "").lowercase()
        val host = (uri.host ?: "").lowercase()

        // anyaudioguide://auth/verified — the no-token "email verified" notice.
        if (scheme == "anyaudioguide" && host == "auth") {
            if ((uri.path ?: "").trim('/').lowercase() == "verified") {
                _pendingVerifiedNudge.value = true
            }
            return
        }

        // Hosted auth paths:
        //   /auth/confirm       — normalized to confirm-email
        //   /auth/confirm-email — stash the token, emit the confirm-email handle
        //   /auth/verified      — raise the verified nudge
        //   /auth/reset         — stash the token, emit the reset handle
        //   /auth/verify        — stash the token, emit the verify handle
        //   /auth/apple         — Apple callback, completed into awaitAppleCallback
        // Any other action's token is stashed and discarded again.
        val isHostedAuthPath = scheme == "https" &&
            (host == "tourlinks.example" || host == "www.tourlinks.example") &&
            (uri.path ?: "").lowercase().startsWith("/auth/")
        if (!isHostedAuthPath) return

        val path = uri.path!!.trim('/').lowercase().removePrefix("auth/").substringBefore('/')

        if (path == "verified") {
            _pendingVerifiedNudge.value = true
            return
        }

        if (path == "apple") {
            val (idToken, state) = appleParams(uri)
            if (idToken.isEmpty()) return
            completeAppleCallback(idToken, state)
            return
        }

        val canonical = when (path) {
            "confirm", "confirm-email" -> "confirm-email"
            "verify" -> "verify"
            "reset" -> "reset"
            else -> null
        }

        val token = uri.getQueryParameter("token")
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?: return
        val bareHandle = stashToken(token)

        when (canonical) {
            "confirm-email" -> _pendingConfirmEmailHandle.value = bareHandle
            "verify" -> _pendingVerifyHandle.value = bareHandle
            "reset" -> _pendingResetHandle.value = bareHandle
            else -> tokensByHandle.remove(bareHandle)
        }
    }

    // Hands an Apple callback (id_token + state) to an active waiter, otherwise
    // parks it in pendingApple.
    internal fun completeAppleCallback(idToken: String, state: String) {
        val cb = AppleCallback(idToken, state)
        val wait = appleWait
        if (wait != null && wait.isActive) {
            wait.complete(cb)
        } else {
            pendingApple = cb
        }
    }

    fun consumeVerifyHandle(): String? = _pendingVerifyHandle.value
        .also { _pendingVerifyHandle.value = null }

    fun consumeResetHandle(): String? = _pendingResetHandle.value
        .also { _pendingResetHandle.value = null }

    fun consumeConfirmEmailHandle(): String? = _pendingConfirmEmailHandle.value
        .also { _pendingConfirmEmailHandle.value = null }

    // Read a stashed token WITHOUT releasing the slot.
    fun peek(handle: String?): String? =
        handle?.takeIf { it.isNotBlank() }?.let { tokensByHandle[it] }

    // Releases a stashed token. Returns it if still live.
    fun resolve(handle: String?): String? =
        handle?.takeIf { it.isNotBlank() }?.let { tokensByHandle.remove(it) }

    // Drop a handle's stashed token without returning it.
    fun discard(handle: String?) {
        handle?.takeIf { it.isNotBlank() }?.let { tokensByHandle.remove(it) }
    }

    // One-shot "email now verified" flag from /auth/verified;
    // consumeVerifiedNudge() reads and clears it.
    private val _pendingVerifiedNudge = MutableStateFlow(false)
    val pendingVerifiedNudge: StateFlow<Boolean> = _pendingVerifiedNudge.asStateFlow()

    fun consumeVerifiedNudge(): Boolean {
        val v = _pendingVerifiedNudge.value
        _pendingVerifiedNudge.value = false
        return v
    }

    // Stores the token behind a random 16-hex-character handle.
    private fun stashToken(token: String): String {
        val bareHandle = UUID.randomUUID().toString().replace("-", "").take(16)
        tokensByHandle[bareHandle] = token
        return bareHandle
    }

    companion object {
        // Apple callback params: the URI #fragment is read first, the
        // id_token/state query parameters are the fallback.
        internal fun appleParams(uri: Uri): Pair<String, String> = appleParamsFromRaw(
            uri.encodedFragment,
            uri.getQueryParameter("id_token"),
            uri.getQueryParameter("state"),
        )

        // Pure string parser (no android.net.Uri).
        internal fun appleParamsFromRaw(
            encodedFragment: String?,
            queryIdToken: String?,
            queryState: String?,
        ): Pair<String, String> {
            val frag = encodedFragment.orEmpty().trim()
            if (frag.isNotEmpty()) {
                val map = parseForm(frag)
                val id = map["id_token"].orEmpty().trim()
                val state = map["state"].orEmpty().trim()
                if (id.isNotEmpty()) return id to state
            }
            // Fragment had no id_token (or was empty): fall back to the query
            // parameters, which may be empty as well.
            return queryIdToken.orEmpty().trim() to queryState.orEmpty().trim()
        }

        private fun parseForm(raw: String): Map<String, String> = buildMap {
            for (part in raw.split('&')) {
                if (part.isEmpty()) continue
                val eq = part.indexOf('=')
                val k = if (eq < 0) part else part.substring(0, eq)
                val v = if (eq < 0) "" else part.substring(eq + 1)
                put(urlDecode(k), urlDecode(v))
            }
        }

        // application/x-www-form-urlencoded decode ('+' is a space).
        private fun urlDecode(s: String): String =
            URLDecoder.decode(s.replace('+', ' '), StandardCharsets.UTF_8.name())

        /**
         * Log-safe form of [uri]: query keys are kept, values of token, code,
         * password and id_token parameters are replaced by "REDACTED", and the
         * fragment is passed through [redactFragmentForLog].
         */
        fun redactForLog(uri: Uri): String {
            val names = uri.queryParameterNames
            val builder = uri.buildUpon().clearQuery().fragment("")
            if (!names.isNullOrEmpty()) {
                for (name in names) {
                    val sensitive = name.contains("token", ignoreCase = true) ||
                        name.equals("code", ignoreCase = true) ||
                        name.equals("password", ignoreCase = true) ||
                        name.equals("id_token", ignoreCase = true)
                    for (value in uri.getQueryParameters(name))
                        builder.appendQueryParameter(name, if (sensitive) "REDACTED" else value)
                }
            }
            redactFragmentForLog(uri.encodedFragment)?.let { builder.encodedFragment(it) }
            return builder.build().toString()
        }

        // null when there was no fragment at all; the fragment's original text
        // when it mentions neither "id_token" nor "token" (case-insensitive);
        // otherwise a literal "REDACTED".
        internal fun redactFragmentForLog(encodedFragment: String?): String? {
            if (encodedFragment == null) return null
            return if (encodedFragment.contains("id_token", ignoreCase = true) ||
                encodedFragment.contains("token", ignoreCase = true))
                "REDACTED"
            else encodedFragment
        }
    }
}
