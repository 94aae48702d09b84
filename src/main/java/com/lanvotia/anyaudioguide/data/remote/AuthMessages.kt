/*
 * Turns raw sign-in and account error text into short user-facing strings in two steps: a classify
 * function trims and lowercases the text and matches substrings to pick an enum bucket, then a
 * friendly function maps that bucket to a string resource or a pick from a string array via
 * PresetCopy. Text that matches no bucket is passed through trimmed.
 */
package com.lanvotia.anyaudioguide.data.remote

import android.content.Context
import com.lanvotia.anyaudioguide.R

/**
 * Maps technical auth / API error text to short, readable strings.
 */
object AuthMessages {

    fun badCredentials(context: Context): String =
        PresetCopy.pickArray(context, R.array.auth_bad_credentials)

    fun signInFailed(context: Context): String =
        PresetCopy.pickArray(context, R.array.auth_sign_in_failed)

    fun biometricInvalidated(context: Context): String =
        PresetCopy.pickArray(context, R.array.auth_biometric_invalidated)

    /** Maps [raw] sign-in error text to a [SignInErrorKind] bucket. */
    fun classifySignInError(raw: String?): SignInErrorKind {
        // A null raw becomes an empty string. For example, " Unauthorized " becomes "unauthorized"
        // and maps to BadCredentials.
        val m = raw?.trim().orEmpty().lowercase()
        // Branches are tried top to bottom, so text containing both "account deleted" and "account
        // paused" maps to AccountDeleted.
        return when {
            "account deleted" in m -> SignInErrorKind.AccountDeleted
            "account paused" in m -> SignInErrorKind.AccountPaused
            "invalid credentials" in m || "unauthorized" in m || m == "401" -> SignInErrorKind.BadCredentials
            "account reauth failed" in m || "[16]" in m || "google sign-in failed" in m -> SignInErrorKind.SignInFailed
            // Only null or blank input reaches this branch, because no earlier substring can match
            // empty text. Passthrough is therefore only ever returned for non-blank raw text.
            raw.isNullOrBlank() -> SignInErrorKind.SignInFailed
            else -> SignInErrorKind.Passthrough
        }
    }

    /** Maps [raw] account error text to an [AccountErrorKind] bucket. */
    fun classifyAccountError(raw: String?): AccountErrorKind {
        val m = raw?.trim().orEmpty().lowercase()
        return when {
            "account paused" in m -> AccountErrorKind.PausedTap
            "pause_not_available" in m -> AccountErrorKind.PauseNotAvailable
            "already paused" in m -> AccountErrorKind.AlreadyPaused
            // This branch plays the same role as the blank check in classifySignInError and keeps
            // Passthrough limited to non-blank input.
            raw.isNullOrBlank() -> AccountErrorKind.SomethingWrong
            else -> AccountErrorKind.Passthrough
        }
    }

    /** Localized sign-in error for [raw] (classifies then resolves the string). */
    fun friendlySignInError(context: Context, raw: String?): String = when (classifySignInError(raw)) {
        SignInErrorKind.AccountDeleted -> context.getString(R.string.auth_account_deleted)
        SignInErrorKind.AccountPaused -> context.getString(R.string.auth_account_paused_resume)
        SignInErrorKind.BadCredentials -> badCredentials(context)
        SignInErrorKind.SignInFailed -> signInFailed(context)
        // The !! cannot throw here, because Passthrough implies raw was non-blank.
        SignInErrorKind.Passthrough -> raw!!.trim()
    }

    /** Localized account error for [raw] (classifies then resolves the string). */
    fun friendlyAccountError(context: Context, raw: String?): String = when (classifyAccountError(raw)) {
        AccountErrorKind.PausedTap -> context.getString(R.string.auth_account_paused_tap)
        AccountErrorKind.PauseNotAvailable -> context.getString(R.string.auth_pause_not_available)
        AccountErrorKind.AlreadyPaused -> context.getString(R.string.auth_already_paused)
        AccountErrorKind.SomethingWrong -> context.getString(R.string.auth_something_wrong)
        // The !! is safe for the same reason as in friendlySignInError.
        AccountErrorKind.Passthrough -> raw!!.trim()
    }

    enum class SignInErrorKind {
        AccountDeleted,
        AccountPaused,
        BadCredentials,
        SignInFailed,
        Passthrough,
    }

    enum class AccountErrorKind {
        PausedTap,
        PauseNotAvailable,
        AlreadyPaused,
        SomethingWrong,
        Passthrough,
    }
}
