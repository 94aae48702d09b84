/*
 * Bundles the view model, permission launcher, required permission list and pending-start flag
 * into a () -> Unit that calls requestConversationStart each time it is invoked.
 */
package com.lanvotia.anyaudioguide.ui.trip

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class RequestConversationStartAction(
    private val viewModel: CreateTourViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val requiredPermissions: List<String>,
    private val pendingConversationStartDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Forwarding the MutableState holder itself lets requestConversationStart change the caller's
     * pending flag.
     */
    override fun invoke() = requestConversationStart(
        viewModel = viewModel,
        permissionLauncher = permissionLauncher,
        requiredPermissions = requiredPermissions,
        pendingConversationStart = pendingConversationStartDelegate
    )
}
