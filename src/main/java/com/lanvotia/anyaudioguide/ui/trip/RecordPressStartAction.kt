/*
 * Bundles the view model, permission launcher, required permission list and pending-start flag
 * into a () -> Unit that calls onRecordPressStart on each press.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class RecordPressStartAction(
    private val viewModel: CreateTourViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val requiredPermissions: List<String>,
    private val pendingRecordStartDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The pending flag is forwarded as MutableState, so onRecordPressStart can read or set it in
     * the caller's own state.
     */
    override fun invoke() = onRecordPressStart(
        viewModel = viewModel,
        permissionLauncher = permissionLauncher,
        requiredPermissions = requiredPermissions,
        pendingRecordStart = pendingRecordStartDelegate
    )
}
