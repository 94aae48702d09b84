package com.lanvotia.anyaudioguide

/** Build identity shown in Settings. */
object AppBuildInfo {

    val distribution: String = "sideload"

    /**
     * Joins the fixed version name, commit hash, distribution channel and build time into one
     * Settings line.
     */
    val settingsLabel: String =
        "3.0.2820 (${BuildStamp.GIT}) [$distribution] · built ${BuildStamp.TIME}"
}
