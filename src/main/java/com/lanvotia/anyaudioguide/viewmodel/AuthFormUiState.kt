package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.GuideLanguages

/**
 * Immutable form state. The registerLanguage default is read from the device each time an instance
 * is built without it, while copy() keeps the current value.
 */
data class AuthFormUiState(
    val registerMode: Boolean = false,
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val passwordVisible: Boolean = false,
    val termsAccepted: Boolean = false,
    val marketingOptIn: Boolean = false,
    val productImprovementOptIn: Boolean = false,
    val analyticsOptIn: Boolean = false,
    val forgotMode: Boolean = false,
    val forgotEmail: String = "",
    /** True once the user has tried to submit the form. */
    val authAttempted: Boolean = false,
    val registerLanguage: String = GuideLanguages.presetFromDevice().code,
    /** Email cannot be edited. */
    val emailLocked: Boolean = false,
    /** Password may be left empty. */
    val passwordOptional: Boolean = false,
)
