/*
 * Wraps openModeSheet on a TourMapViewModel receiver as a no-argument function value, keeping its
 * name and signature for reflection.
 */
package com.lanvotia.anyaudioguide.ui.map

import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenModeSheetFunction(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, TourMapViewModel::class.java, "openModeSheet", "openModeSheet()V", 0,
), () -> Any? {
    override fun invoke(): Any? = (receiver as TourMapViewModel).openModeSheet()
}
