/*
 * Persists the in-app update state in a preferences DataStore: when updates were last checked,
 * snooze deadlines for patch and minor updates, and a downloaded APK with the version it belongs
 * to. Each getter reads a single snapshot of the stored preferences and returns it, so later
 * writes do not change a value already read. Paired values are written and removed together in
 * single edit calls, which keeps a version and its deadline or path consistent. The duration
 * helpers return fixed snooze lengths, and the minor one depends on whether the app is debuggable.
 */
package com.lanvotia.anyaudioguide.data.update

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore keys for the in-app update flow.
 *
 * - [KEY_LAST_CHECK_MS]: time of the last update check.
 * - [KEY_PATCH_SNOOZE_VERSION]/[KEY_PATCH_SNOOZE_UNTIL_MS]: the patch version
 *   the user snoozed and the time until which it stays snoozed.
 * - [KEY_MINOR_SNOOZE_UNTIL_MS]: the time until which minor updates stay snoozed.
 * - [KEY_CACHED_APK_PATH]/[KEY_CACHED_APK_VERSION]: a downloaded APK and the
 *   version it belongs to.
 */
private val Context.appUpdateDataStore by preferencesDataStore(name = "app_update")

/**
 * A single shared instance built on the application context, so every caller reads and writes the
 * same store.
 */
@Singleton
class AppUpdateStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Returns 0L when no check has been recorded, which is earlier than any real timestamp.
    suspend fun lastCheckAtMs(): Long = context.appUpdateDataStore.data
        .map { it[KEY_LAST_CHECK_MS] ?: 0L }
        .first()

    // nowMs defaults to the wall-clock time in milliseconds, but callers may pass another value.
    suspend fun markChecked(nowMs: Long = System.currentTimeMillis()) {
        context.appUpdateDataStore.edit { it[KEY_LAST_CHECK_MS] = nowMs }
    }

    suspend fun patchSnoozeVersion(): String? = context.appUpdateDataStore.data
        .map { it[KEY_PATCH_SNOOZE_VERSION] }
        .first()

    suspend fun patchSnoozeUntilMs(): Long = context.appUpdateDataStore.data
        .map { it[KEY_PATCH_SNOOZE_UNTIL_MS] ?: 0L }
        .first()

    // Version and deadline are set in one edit, so a reader never sees one updated without the
    // other.
    suspend fun snoozePatch(versionName: String, untilMs: Long) {
        context.appUpdateDataStore.edit {
            it[KEY_PATCH_SNOOZE_VERSION] = versionName
            it[KEY_PATCH_SNOOZE_UNTIL_MS] = untilMs
        }
    }

    suspend fun minorSnoozeUntilMs(): Long = context.appUpdateDataStore.data
        .map { it[KEY_MINOR_SNOOZE_UNTIL_MS] ?: 0L }
        .first()

    // untilMs is an absolute time in milliseconds, and each call overwrites the previous deadline.
    suspend fun snoozeMinor(untilMs: Long) {
        context.appUpdateDataStore.edit { it[KEY_MINOR_SNOOZE_UNTIL_MS] = untilMs }
    }

    // After the keys are removed, the getters fall back to null and 0L, as if nothing had been
    // snoozed.
    suspend fun clearSnoozes() {
        context.appUpdateDataStore.edit {
            it.remove(KEY_PATCH_SNOOZE_VERSION)
            it.remove(KEY_PATCH_SNOOZE_UNTIL_MS)
            it.remove(KEY_MINOR_SNOOZE_UNTIL_MS)
        }
    }

    suspend fun cachedApkPath(): String? = context.appUpdateDataStore.data
        .map { it[KEY_CACHED_APK_PATH] }
        .first()

    // Returns the version that setCachedApk stored alongside the path, or null if none is stored.
    suspend fun cachedApkForVersion(): String? = context.appUpdateDataStore.data
        .map { it[KEY_CACHED_APK_VERSION] }
        .first()

    suspend fun setCachedApk(path: String, versionName: String) {
        context.appUpdateDataStore.edit {
            it[KEY_CACHED_APK_PATH] = path
            it[KEY_CACHED_APK_VERSION] = versionName
        }
    }

    // Removes only the stored path and version, and this method does not touch the APK file
    // itself.
    suspend fun clearCachedApk() {
        context.appUpdateDataStore.edit {
            it.remove(KEY_CACHED_APK_PATH)
            it.remove(KEY_CACHED_APK_VERSION)
        }
    }

    fun patchSnoozeDurationMs(): Long = PATCH_SNOOZE_MS

    // The mask tests the debuggable bit, so debuggable builds get 90 minutes and all other builds
    // get 5 days.
    fun minorSnoozeDurationMs(): Long =
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) MINOR_SNOOZE_DEV_MS else MINOR_SNOOZE_PROD_MS

    companion object {
        /**
         * 15 minutes, that is 15 × 60 × 1000 = 900,000 ms.
         */
        const val CHECK_THROTTLE_MS: Long = 15 * 60 * 1000L

        /**
         * 3 days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
         */
        const val PATCH_SNOOZE_MS: Long = 3 * 24 * 60 * 60 * 1000L

        /**
         * 5 days, or 432,000,000 ms, returned by minorSnoozeDurationMs in non-debuggable builds.
         */
        const val MINOR_SNOOZE_PROD_MS: Long = 5 * 24 * 60 * 60 * 1000L

        /**
         * Short minor-update snooze of 90 minutes; this is the duration
         * [minorSnoozeDurationMs] returns in debuggable builds.
         */
        const val MINOR_SNOOZE_DEV_MS: Long = 90 * 60 * 1000L

        /**
         * The keys are private, so the stored values are read and written only through this
         * class's methods.
         */
        private val KEY_LAST_CHECK_MS = longPreferencesKey("last_check_ms")
        private val KEY_PATCH_SNOOZE_VERSION = stringPreferencesKey("patch_snooze_version")
        private val KEY_PATCH_SNOOZE_UNTIL_MS = longPreferencesKey("patch_snooze_until_ms")
        private val KEY_MINOR_SNOOZE_UNTIL_MS = longPreferencesKey("minor_snooze_until_ms")
        private val KEY_CACHED_APK_PATH = stringPreferencesKey("cached_apk_path")
        private val KEY_CACHED_APK_VERSION = stringPreferencesKey("cached_apk_version")
    }
}
