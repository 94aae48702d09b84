/*
 * Copies each emitted list of trip addresses into the view model's _addresses flow, replacing the
 * previous list.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.local.entity.TripAddressEntity

import kotlinx.coroutines.flow.FlowCollector

internal class AddressesCollector(
    private val viewModel: TourMapViewModel,
) : FlowCollector<List<TripAddressEntity>> {
    override suspend fun emit(rows: List<TripAddressEntity>) {
        viewModel._addresses.value = rows
    }
}
