/*
 * Bundles the view model, a location permission launcher, a context and a denial flag into one
 * (Boolean) -> Unit object that hands all four, with the new value, to onGpsToggle.
 */
package com.lanvotia.anyaudioguide.ui.settings

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class GpsToggleHandler(
    private val viewModel: SettingsViewModel,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val locationPermissionDenied: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Every toggle reuses the objects captured at construction, including the same launcher and
     * state holder.
     */
    override fun invoke(enabled: Boolean) =
        onGpsToggle(viewModel, locationPermissionLauncher, context, locationPermissionDenied, enabled)
}
