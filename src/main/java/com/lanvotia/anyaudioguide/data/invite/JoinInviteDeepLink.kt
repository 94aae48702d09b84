package com.lanvotia.anyaudioguide.data.invite

import android.net.Uri
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds an invite code that arrived before the app was ready to accept it,
 * either from a deep link or typed in, until it is consumed.
 */
@Singleton
class JoinInviteDeepLink @Inject constructor() {

    private val _pendingCode = MutableStateFlow<String?>(null)
    val pendingCode: StateFlow<String?> = _pendingCode.asStateFlow()

    /** Stores the join code carried by [uri], if it carries one. */
    fun offerFromUri(uri: Uri?) {
        // A URI without a valid code leaves any already pending code in place.
        val code = extractCode(uri) ?: return
        _pendingCode.value = code
    }

    /** Stores a code entered directly, trimmed and uppercased; blank input is ignored. */
    fun offer(code: String) {
        val clean = code.trim().uppercase()
        // Blank input leaves any already pending code in place.
        if (clean.isBlank()) return
        _pendingCode.value = clean
    }

    /** Returns the pending code, if any, and clears it. */
    fun consume(): String? {
        val code = _pendingCode.value
        _pendingCode.value = null
        return code
    }

    companion object {
        /**
         * Extracts a join code from an `anyaudioguide://join/<CODE>` URI, a web
         * invite link with a `/join` path, or a `c` / `code` query parameter.
         * Returns null if no well-formed code is found.
         */
        fun extractCode(uri: Uri?): String? {
            if (uri == null) return null
            val scheme = uri.scheme?.lowercase().orEmpty()
            val host = uri.host?.lowercase().orEmpty()
            val explicitCode = uri.getQueryParameter("c") ?: uri.getQueryParameter("code")
            // Last path segment that is neither blank nor "join".
            val lastSegment = uri.pathSegments.asReversed()
                .firstOrNull { it.isNotBlank() && !it.equals("join", ignoreCase = true) }

            val raw: String? = when {
                // A non-blank "c" or "code" query parameter takes precedence over any path
                // segment.
                explicitCode != null && explicitCode.isNotBlank() -> explicitCode
                // An empty host also counts, so a custom-scheme link with no host still reads the
                // code from its path.
                scheme == "anyaudioguide" && (host == "join" || host.isBlank()) -> lastSegment ?: explicitCode
                // Web links use the last segment only when the path contains "/join" anywhere,
                // ignoring case.
                host == "tourlink.example" || host == "www.tourlink.example" ->
                    lastSegment?.takeIf { uri.path?.contains("/join", ignoreCase = true) == true }
                else -> null
            }
            if (raw == null) return null
            val code = raw.trim().uppercase()
            if (code.isBlank()) return null
            // Accepts only 4 to 32 characters from A-Z, 0-9, "_" and "-". Uppercasing happens
            // first, so lowercase links pass, and the separators are kept, unlike
            // JoinFailure.normalize.
            if (!Regex("^[A-Z0-9_-]{4,32}$").matches(code)) return null
            return code
        }
    }
}
