package com.lanvotia.anyaudioguide.data.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The published sideload build, as read from the site's update manifest JSON. */
@Serializable
data class AppUpdateManifest(
    val major: Int,
    val minor: Int,
    val patch: Int,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    @SerialName("apk_url") val apkUrl: String,
    val sha256: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    /** Installed builds below this version code must update before the app can be used. */
    @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 0,
) {
    val published: SemVer get() = SemVer(major, minor, patch)
}
