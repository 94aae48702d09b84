/*
 * Bundles the inputs of onHandsFreePress into a () -> Unit object so a hands-free button can take
 * one callback, and each press forwards them all unchanged.
 */
package com.lanvotia.anyaudioguide.ui.trip

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel

internal class HandsFreePressAction(
    private val viewModel: CreateTourViewModel,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val requiredPermissions: List<String>,
    private val guideSoundModeDelegate: State<GuideSoundMode>,
    private val pendingHandsFreeEnableDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The state holders go over themselves, not their values, so the call sees the sound mode
     * current at press time and can write the caller's pending flag.
     */
    override fun invoke() = onHandsFreePress(
        viewModel = viewModel,
        context = context,
        permissionLauncher = permissionLauncher,
        requiredPermissions = requiredPermissions,
        guideSoundMode = guideSoundModeDelegate,
        pendingHandsFreeEnable = pendingHandsFreeEnableDelegate
    )
}
