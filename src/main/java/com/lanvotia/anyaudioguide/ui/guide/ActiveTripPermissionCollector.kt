/*
 * Collects a Unit flow: each emission marks a record start as pending, then requests all required
 * permissions in a single launch.
 */
package com.lanvotia.anyaudioguide.ui.guide

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ActiveTripPermissionCollector(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val requiredPermissions: List<String>,
    private val pendingRecordStart: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The flag is set first, so it already reads true by the time the permission result comes
        // back.
        pendingRecordStart.value = true
        permissionLauncher.launch(requiredPermissions.toTypedArray())
    }
}
