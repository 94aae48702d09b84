/*
 * Checks a password against length and character rules, and a confirmation against that password.
 * Each check has two parallel forms, English strings and string resource IDs, with the same rules
 * in the same order. A null result means the input passes, and only the first failing rule is
 * reported.
 */
package com.lanvotia.anyaudioguide.data.auth

import androidx.annotation.StringRes
import com.lanvotia.anyaudioguide.R

object PasswordPolicy {
    const val MIN_LENGTH = 10
    const val MAX_LENGTH = 128

    fun isValid(password: String): Boolean = message(password) == null

    /**
     * Rule order decides the message: "abc" gets the minimum-length message, while "abcdefghij"
     * gets the letter-and-number message.
     */
    fun message(password: String): String? = when {
        password.isEmpty() -> "Enter a password"
        password.length < MIN_LENGTH ->
            "Password needs at least $MIN_LENGTH characters"
        password.length > MAX_LENGTH ->
            "Password must be $MAX_LENGTH characters or fewer"
        // isLetter and isDigit are Unicode-aware, so non-Latin letters and digits count.
        !password.any { it.isLetter() } ||
            !password.any { it.isDigit() } ->
            "Password needs a letter and a number"
        else -> null
    }

    fun confirmMessage(password: String, confirm: String): String? = when {
        // An empty confirmation is reported before any mismatch.
        confirm.isEmpty() -> "Confirm your password"
        password != confirm -> "Passwords do not match"
        else -> null
    }

    @StringRes
    fun messageRes(password: String): Int? = when {
        password.isEmpty() -> R.string.settings_error_password_empty
        password.length < MIN_LENGTH -> R.string.settings_error_password_min
        password.length > MAX_LENGTH -> R.string.settings_error_password_max
        !password.any { it.isLetter() } || !password.any { it.isDigit() } ->
            R.string.settings_error_password_letter_digit

        else -> null
    }

    @StringRes
    fun confirmMessageRes(password: String, confirm: String): Int? = when {
        confirm.isEmpty() -> R.string.account_confirm_password_empty
        password != confirm -> R.string.account_passwords_mismatch
        else -> null
    }
}
