package com.lanvotia.anyaudioguide.data.invite

/**
 * Classifies why an invite-code join failed, so the UI can show a targeted,
 * translated message instead of the backend's `error` text.
 *
 * Classification is done off the error message string by matching known
 * fragments in every supported language.
 */
enum class JoinFailure {
    /** Blank input - detected client-side by [clientCheck]. */
    Blank,

    /** Not exactly 13 letters or digits after normalization. */
    WrongLength,

    /** The backend's "invite not found / expired" line. */
    InvalidInvite,

    /** The guest is banned from this tour. */
    Banned,

    /** The tour already has the maximum 5 guests. */
    Full,

    /** Anything else. */
    Other;

    companion object {
        const val CODE_LENGTH = 13

        /**
         * Each fragment must match the server's wording and casing exactly, since classification
         * is a case-sensitive contains check.
         */
        private val INVALID = listOf(
            "invite not found",       // en
            "invite expired",
            "Einladung nicht gefunden",  // de
            "Einladung abgelaufen",
            "Invitación no encontrada",  // es
            "Invitación caducada",
            "Ielūgums nav atrasts",      // lv
            "Ielūgums beidzies",
        )

        private val BANNED = listOf(
            "you are banned from this tour",       // en
            "Du bist von dieser Tour ausgeschlossen",  // de
            "Estás vetado de este tour",          // es
            "Jūs esat aizliegts šajā tūrē",       // lv
        )

        private val FULL = listOf(
            "tour is full (max 5 guests)",      // en
            "Tour ist voll (max. 5 Gäste)",     // de
            "El tour está completo (máx. 5 invitados)", // es
            "Tūre ir pilna (maks. 5 viesi)",    // lv
        )

        /**
         * Uppercases and strips anything that isn't a letter or digit, so sloppy
         * casing and separators all normalize to the same string.
         */
        fun normalize(raw: String): String =
            raw.uppercase().filter { it.isLetterOrDigit() }

        /**
         * Client-side pre-flight check. Returns null when the input is plausibly
         * a valid code and a request should be attempted; a [JoinFailure] when it
         * definitely isn't.
         */
        fun clientCheck(raw: String): JoinFailure? {
            // This check must stay before the length check so whitespace-only input reports Blank
            // rather than WrongLength.
            if (raw.trim().isEmpty()) return JoinFailure.Blank
            // The length is counted after normalization, so "abcd-efgh-ijklm" becomes
            // "ABCDEFGHIJKLM" (13 characters) and passes.
            if (normalize(raw).length != CODE_LENGTH) return JoinFailure.WrongLength
            return null
        }

        /** Classifies the backend's raw `error` string. */
        fun fromApiError(message: String?): JoinFailure {
            val msg = message.orEmpty()
            return when {
                // Order matters because the first match wins: Banned and Full are tested before
                // InvalidInvite. Matching is a case-sensitive substring search, so a null or empty
                // message matches nothing and yields Other.
                BANNED.any { msg.contains(it) } -> JoinFailure.Banned
                FULL.any { msg.contains(it) } -> JoinFailure.Full
                INVALID.any { msg.contains(it) } -> JoinFailure.InvalidInvite
                else -> JoinFailure.Other
            }
        }
    }
}
