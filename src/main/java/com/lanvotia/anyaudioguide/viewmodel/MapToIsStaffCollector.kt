/*
 * Collector adapter that turns each profile into a staff flag and forwards it to the wrapped
 * boolean collector.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.auth.AppRoles
import com.lanvotia.anyaudioguide.data.profile.MeDto

import kotlinx.coroutines.flow.FlowCollector

class MapToIsStaffCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<MeDto?> {

    override suspend fun emit(me: MeDto?) {
        // A null profile yields false without consulting the role check.
        collector.emit(me != null && AppRoles.isStaff(me.role, me.is_admin))
    }
}
