/*
 * Maps each emitted profile to whether AppRoles counts its role and is_admin as staff; a null
 * profile maps to false.
 */
package com.lanvotia.anyaudioguide.viewmodel

import com.lanvotia.anyaudioguide.data.auth.AppRoles
import com.lanvotia.anyaudioguide.data.profile.MeDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<MeDto?>.isStaffFlow(): Flow<Boolean> =
    map { me -> me != null && AppRoles.isStaff(me.role, me.is_admin) }
