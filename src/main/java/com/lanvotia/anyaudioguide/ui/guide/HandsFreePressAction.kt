/*
 * Packs everything a hands-free press needs into one no-argument callback. On each invoke, it
 * hands all seven captured values to mlOnHandsFreePress, in constructor order. The three states
 * are kept as State objects rather than plain values. This lets the callee read their contents at
 * press time instead of at construction.
 */
package com.lanvotia.anyaudioguide.ui.guide

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvotia.anyaudioguide.domain.model.GuideSoundMode
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel

private class HandsFreePressAction(
    private val viewModel: GuideViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val requiredPermissions: List<String>,
    private val context: Context,
    private val handsFreeEnabled: State<Boolean>,
    private val pendingHandsFreeEnable: MutableState<Boolean>,
    private val guideSoundMode: State<GuideSoundMode>,
) : () -> Unit {
    override fun invoke() {
        // The arguments must match the parameter order of mlOnHandsFreePress, because several of
        // them share the same type.
        mlOnHandsFreePress(
            viewModel,
            permissionLauncher,
            requiredPermissions,
            context,
            handsFreeEnabled,
            pendingHandsFreeEnable,
            guideSoundMode,
        )
    }
}
