/*
 * Forwards a trip id to the view model to clear that trip's map cache, as a (Long) -> Unit
 * callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class MapCacheTripClearer(private val viewModel: SettingsViewModel) : (Long) -> Unit {
    override fun invoke(tripId: Long) = viewModel.clearMapCacheForTrip(tripId)
}
