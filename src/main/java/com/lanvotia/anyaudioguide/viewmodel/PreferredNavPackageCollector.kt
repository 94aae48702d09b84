package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.NavPackageOnNavigate

import kotlinx.coroutines.flow.FlowCollector

/** Applies the preferred nav package only when it belongs to the trip shown in the tour stop bar. */
internal class PreferredNavPackageCollector(private val vm: SettingsViewModel) :
    FlowCollector<NavPackageOnNavigate> {
    override suspend fun emit(value: NavPackageOnNavigate) {
        // Emissions for any other trip are dropped, so they cannot overwrite the preferred package
        // of the trip currently shown.
        if (vm._tourStopBar.value?.tripId == value.tripId) {
            vm._preferredNavPackage.value = value.packageName
        }
    }
}
