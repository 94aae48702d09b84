/*
 * Passes each cue volume Float straight to the view model, as a (Float) -> Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class CueVolumeSetter(private val viewModel: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(volume: Float) = viewModel.setCueVolume(volume)
}
