package com.lanvotia.anyaudioguide.ui.profile

/** What the Profile Hub screen is showing. Pure state. */
data class ProfileHubState(
    val displayName: String = "",
    val about: String = "",
    val homeLabel: String = "",
    val avatarUrl: String? = null,
    val interests: List<String> = emptyList(),
    /** Plan token; [planRenewLabel] is the optional renewal sub-line. */
    val plan: String = "FREE",
    val planRenewLabel: String? = null,
    val paused: Boolean = false,
    val pauseAvailable: Boolean = true,
    /** Date after which pause is available again when [pauseAvailable] is false. */
    val pauseAvailableAt: String? = null,
    /** Date the current pause ends. */
    val pauseEndsAt: String? = null,
    val loading: Boolean = true,
    val pauseBusy: Boolean = false,
    val error: String? = null,
) {
    /** First letter of the trimmed name, upper-cased, or "?" when the name is empty. */
    val monogram: String get() = displayName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    /**
     * Trimmed name, or "Traveller" when the name is empty or only whitespace. For example, "  Sam
     * " greets as "Sam".
     */
    val greetingName: String get() = displayName.trim().ifBlank { "Traveller" }
}
