package com.lanvotia.anyaudioguide.audio

import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository
import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears every one-time prompt flag (the `ONE_TIME_PROMPT_KEYS` family) and
 * every key whose name ends in `_seen`, in one edit, so each prompt/hint can
 * be shown again.
 *
 * Matching by key-name suffix means a newly added `*_seen` flag is included
 * without extending any list.
 */
internal suspend fun MutablePreferences.resetOneTimePrompts() {
    AppSettingsRepository.ONE_TIME_PROMPT_KEYS.forEach { remove(it) }
    // filter builds its own list before any removal, so the removals don't change the key set
    // being scanned.
    asMap().keys
        .filter { it.name.endsWith("_seen") }
        .forEach { remove(it) }
}
