package com.lanvotia.anyaudioguide.data.update

/** Decides how an installed build should treat a published one. */
object UpdateClassifier {
    /**
     * Blocking when the installed version code is below the published minimum; otherwise a newer
     * major or minor version nags, a newer patch is optional, and anything else is no update.
     */
    fun classify(
        installed: SemVer,
        installedVersionCode: Int,
        published: SemVer,
        minimumVersionCode: Int,
    ): UpdateSeverity = when {
        installedVersionCode < minimumVersionCode -> UpdateSeverity.Blocking
        published <= installed -> UpdateSeverity.None
        published.major != installed.major || published.minor != installed.minor -> UpdateSeverity.NagMinor
        else -> UpdateSeverity.OptionalPatch
    }

    /** Required and minor updates are downloaded ahead of the user's tap; patches only on request. */
    fun shouldPrefetch(severity: UpdateSeverity): Boolean =
        severity == UpdateSeverity.Blocking || severity == UpdateSeverity.NagMinor
}
