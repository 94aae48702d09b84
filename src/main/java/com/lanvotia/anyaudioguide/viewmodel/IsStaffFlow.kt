/*
 * Turns a stream of the signed-in profile into a stream of booleans telling whether that profile
 * counts as staff.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.profile.MeDto

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsStaffFlow(private val upstream: Flow<MeDto?>) : Flow<Boolean> {
    /**
     * Each collection subscribes upstream anew, wrapping the collector so every profile maps to
     * one boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(MapToIsStaffCollector<Boolean>(collector))
}
