package com.lanvotia.anyaudioguide.data.auth

import java.util.Locale

/** Normalization helpers for comparing a typed login email to the enrolled biometric email. */
object BiometricEmailMatch {

    fun normalize(email: String): String =
        email.trim().lowercase(Locale.ROOT)

    /**
     * True only when [typedEmail] matches the email saved during enrollment after normalization.
     * If no email was persisted, treat as no match.
     */
    fun matches(typedEmail: String, enrolledEmail: String?): Boolean {
        val enrolled = enrolledEmail?.takeIf { it.isNotBlank() } ?: return false
        val typed = normalize(typedEmail)
        // Typed input without "@" never matches, even if the enrolled value lacks one too.
        if (typed.isEmpty() || !typed.contains("@")) return false
        return typed == normalize(enrolled)
    }
}
