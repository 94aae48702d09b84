package com.lanvotia.anyaudioguide.data.update

/** What the update prompt shows: the severity, the published build and the download state. */
data class AppUpdateUiState(
    val severity: UpdateSeverity = UpdateSeverity.None,
    val manifest: AppUpdateManifest? = null,
    val showPrompt: Boolean = false,
    /** A required update while offline: the blocking screen stays up. */
    val offlineBlocking: Boolean = false,
    /** Null while no download runs; 0..1 while it does. */
    val downloadProgress: Float? = null,
    val downloadBytesRead: Long = 0L,
    val downloadBytesTotal: Long? = null,
    /** The published APK is downloaded and verified on the device. */
    val localApkReady: Boolean = false,
    val errorMessage: String? = null,
    val installPermissionNeeded: Boolean = false,
)
