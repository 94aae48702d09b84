/*
 * Passes each toggle value for pausing external media in hands-free mode to the view model, as a
 * (Boolean) -> Unit callback object.
 */
package com.lanvotia.anyaudioguide.ui.settings

import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel

@Suppress("ObjectLiteralToLambda")
internal class HandsFreePausesExternalMediaSetter(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setHandsFreePausesExternalMedia(enabled)
}
