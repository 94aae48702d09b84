/*
 * Holds a trip id together with an optional package name.
 */
package com.lanvotia.anyaudioguide.data.local

data class NavPackageOnNavigate(
    val tripId: Long,
    val packageName: String?,
)
