package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.domain.model.DeleteTripAddressResult
import kotlin.jvm.internal.Ref

/** Deletes an address if no place uses it; otherwise records the name of the place using it. */
internal class AddressDeletionCheck(
    private val vm: TourMapViewModel,
    private val addressKey: Long,
    private val inUseName: Ref.ObjectRef<String?>,
) {
    /**
     * Returns true only when the address was actually deleted.
     */
    suspend operator fun invoke(): Boolean {
        when (val result = vm.tripRepository.deleteUnusedAddress(vm.tripId, addressKey)) {
            DeleteTripAddressResult.Deleted -> return true
            is DeleteTripAddressResult.InUse -> inUseName.element = result.placeName
            // A missing address returns false and leaves inUseName unchanged.
            DeleteTripAddressResult.Missing -> Unit
        }
        return false
    }
}
