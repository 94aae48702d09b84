package com.lanvotia.anyaudioguide

/** Build identity stamped into the APK. */
object BuildStamp {
    /** Short git commit hash of the build. */
    const val GIT: String = "bbea634"
    /** Human-readable build time. */
    const val TIME: String = "05 Nov 2026 18:04:35"
}
