/*
 * Holds profile form fields with loading, saving and error flags, and derives a monogram, the
 * first failed validation rule and a dirty flag measured against the loaded snapshot.
 */
package com.lanvotia.anyaudioguide.ui.profile

import com.lanvotia.anyaudioguide.R

data class ProfileDetailsState(
    val displayName: String = "",
    val about: String = "",
    val homePlaceId: String? = null,
    val homeLabel: String = "",
    val homeLat: Double? = null,
    val homeLon: Double? = null,
    val avatarUrl: String? = null,
    val interests: List<String> = emptyList(),
    val email: String = "",
    /** Used to compute the dirty flag. */
    val original: ProfileDetailsSnapshot? = null,
    val saving: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
) {
    /**
     * Uppercases the first non-blank character, so "  ada" gives "A"; a blank name gives "?".
     */
    val monogram: String
        get() = displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"

    /** Form is valid for save. */
    fun isValid(): Boolean =
        validationSummaryRes == null

    /** String resource of the first failed rule. Null = valid. */
    val validationSummaryRes: Int?
        get() = when {
            // Rules are checked in order, so a blank name reports the minimum rule even when about
            // is also too long.
            displayName.trim().length < 2 -> R.string.profile_name_min_chars
            displayName.trim().length > 40 -> R.string.settings_error_display_name_max
            about.length > 160 -> R.string.profile_about_max
            else -> null
        }

    /**
     * With no snapshot the form is never dirty, and avatar changes never count.
     */
    fun isDirty(): Boolean = original?.differsFrom(this) ?: false
}
