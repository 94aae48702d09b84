/*
 * Passes the result of reloadNavPackageOnNavigate for the current trip to onResult.
 */
package com.lanvotia.anyaudioguide.viewmodel

internal suspend fun TourMapViewModel.loadPreferredNavPackage(onResult: (String?) -> Unit) {
    onResult(appSettings.reloadNavPackageOnNavigate(tripId))
}
