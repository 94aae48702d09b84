package com.lanvotia.anyaudioguide

/** Build identity shown in Settings. */
object AppBuildInfo {

    val distribution: String = "sideload"

    /**
     * Joins the build's version name, commit hash, distribution channel and build time into one
     * Settings line.
     */
    val settingsLabel: String =
        "${BuildConfig.VERSION_NAME} (${BuildStamp.GIT}) [$distribution] · built ${BuildStamp.TIME}"
}
