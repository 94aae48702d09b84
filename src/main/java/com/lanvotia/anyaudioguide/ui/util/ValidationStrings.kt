/*
 * Turns password-policy results into localized error text; each function returns null whenever the
 * policy or caller supplies no string resource id.
 */
package com.lanvotia.anyaudioguide.ui.util

import android.content.Context

import com.lanvotia.anyaudioguide.R
import com.lanvotia.anyaudioguide.data.auth.PasswordPolicy

fun passwordPolicyMessage(context: Context, password: String): String? {
    // An early null return means callers get no message text for this password.
    val res = PasswordPolicy.messageRes(password) ?: return null
    // Length messages take the minimum / maximum password length as format argument
    return when (res) {
        R.string.settings_error_password_min -> context.getString(res, 10)
        R.string.settings_error_password_max -> context.getString(res, 128)
        else -> context.getString(res)
    }
}

fun passwordPolicyConfirmMessage(context: Context, password: String, confirm: String): String? {
    val res = PasswordPolicy.confirmMessageRes(password, confirm) ?: return null
    return context.getString(res)
}

/**
 * A null id yields null text rather than a resource lookup.
 */
fun stringResOrNull(context: Context, res: Int?): String? {
    if (res == null) return null
    return context.getString(res)
}
